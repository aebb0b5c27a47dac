/*
 * Slides one RelativeLayout horizontally in steps. execute(distance, step) publishes ceil(distance
 * / |step|) progress updates, and each one adds a step to the view's left margin on the UI thread.
 * The last step is trimmed so the total equals distance, with the step's sign.
 */
package com.zalmerio.ui;

import android.os.AsyncTask;
import android.widget.RelativeLayout;

import com.zalmerio.base.MyLogger;

public class MySlideView extends AsyncTask<Integer,Integer,Void>
{
	RelativeLayout slideView;
	
	public MySlideView(RelativeLayout slideView)
	{
		this.slideView = slideView;
	}
	
	@Override
	protected Void doInBackground(Integer... params)
	{
		if (params.length != 2)
		{
			MyLogger.e(true, "MySlideView", "error, params must have 2!");
		}
		// step must be nonzero, and a distance of zero or less gives no steps.
		int times = params[0] / Math.abs(params[1]);
		if (params[0] % Math.abs(params[1])!=0)
		{
			++times;
		}
		for (int i = 0; i < times; ++i)
		{
			publishProgress(params[0],params[1],i+1);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		if (values.length != 3)
		{
			MyLogger.e(true, "MySlideView", "error, values must have 3!");
		}
		// For example, distance 50 and step 20 give 3 steps with deltas 20, 20 and 10, because
		// over is -10 on the last one.
		int over = values[0]-Math.abs(values[1])*values[2];
		int _delta=0;
		if (values[1]<0)
		{
			if (over>0)
			{
				_delta=values[1];
			}
			else
			{
				_delta=-(Math.abs(values[1])-Math.abs(over));
			}
		}
		else
		{
			if (over>0)
			{
				_delta=values[1];
			}
			else
			{
				_delta=Math.abs(values[1])-Math.abs(over);
			}
		}
		rollLayout(_delta);
	}
	
	private void rollLayout(int _delta)
	{
		if (slideView!=null)
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) slideView.getLayoutParams();
			lp.leftMargin = lp.leftMargin+_delta;
			slideView.setLayoutParams(lp);
		}
	}

}
