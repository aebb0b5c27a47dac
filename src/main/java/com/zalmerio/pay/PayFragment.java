/*
 * Base fragment that wires a pay view's two buttons to the Alipay and MyWebChatPayHelper payment
 * helpers, both with the same subject, body and price, then makes the view visible.
 */
package com.zalmerio.pay;

import android.view.View;

import com.zalmerio.pay.alipay.MyAlipayHelper;
import com.zalmerio.pay.webchatpay.MyWebChatPayHelper;
import com.zalmerio.ui.fragment.MyFragmentBase;
import com.zensaro.teachers.R;

public class PayFragment extends MyFragmentBase {

	protected void showPayView(View v, final String subject, final String body, final String price){
		v.findViewById(R.id.btnAlipay).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new helper bound to the current activity is created on each tap.
				MyAlipayHelper payHelper = new MyAlipayHelper(getActivity());
				payHelper.pay(subject, body, price);
			}
		});
		v.findViewById(R.id.btnWebChat).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyWebChatPayHelper payHelper = new MyWebChatPayHelper(getActivity());
				payHelper.pay(subject, body, price);
			}
		});
		v.setVisibility(View.VISIBLE);
	}

}
