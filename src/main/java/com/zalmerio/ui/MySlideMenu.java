/*
 * Slides up to two RelativeLayouts horizontally in steps by changing their margins. execute takes
 * a total distance and a signed step. doInBackground publishes one progress tuple per step, and
 * onProgressUpdate, on the UI thread, turns each tuple into a margin delta for rollLayout.
 */
package com.zalmerio.ui;

import android.os.AsyncTask;
import android.widget.RelativeLayout;

import com.zalmerio.base.MyLogger;

public class MySlideMenu extends AsyncTask<Integer,Integer,Void>
{
	RelativeLayout mainLayout;
	RelativeLayout leftLayout;
	RelativeLayout rightLayout;
	
	public MySlideMenu(RelativeLayout mainLayout,RelativeLayout leftLayout,RelativeLayout rightLayout)
	{
		this.mainLayout = mainLayout;
		this.leftLayout = leftLayout;
		this.rightLayout = rightLayout;
	}
	
	@Override
	protected Void doInBackground(Integer... params)
	{
		if (params.length != 2)
		{
			MyLogger.e(true, "MySlideMenu", "error, params must have 2!");
		}
		// The step count is ceil(distance / |step|), so step must be nonzero and only a positive
		// distance gives any steps; for example, 100 and -30 give 4.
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
			MyLogger.e(true, "MySlideMenu", "error, values must have 3!");
		}
		// over is the distance left after this step; when it is not positive this is the final,
		// partial step. For example, 100 and -30 at step 4 give over -20 and delta -10, for a
		// total of -100.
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
		if (leftLayout!=null)
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) leftLayout.getLayoutParams();
			lp.leftMargin = lp.leftMargin+_delta;
			leftLayout.setLayoutParams(lp);
		}
		if (rightLayout!=null)
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rightLayout.getLayoutParams();
			lp.leftMargin = lp.leftMargin+_delta;
			// Moving both margins in opposite directions shifts the right layout without resizing
			// it.
			lp.rightMargin = lp.rightMargin-_delta;
			rightLayout.setLayoutParams(lp);
		}
	}

}
