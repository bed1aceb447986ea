package com.zensavia.micropurge;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * Keeps two RadioButtons that are not in one RadioGroup exclusive: checking one unchecks the
 * other, as Scroll and LogSetup do by hand.
 */
public class RadioGroupHelper implements CompoundButton.OnCheckedChangeListener {
	private RadioButton first;
	private RadioButton second;

	public RadioGroupHelper(Activity a, int first_id, int second_id) {
		first = (RadioButton) a.findViewById(first_id);
		second = (RadioButton) a.findViewById(second_id);
		first.setOnCheckedChangeListener(this);
		second.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton b, boolean on) {
		if (!on)
			return;
		if (b == first)
			second.setChecked(false);
		else
			first.setChecked(false);
	}
}
