package com.viksaa.sssplash.lib.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.daimajia.androidanimations.library.YoYo;
import com.viksaa.sssplash.lib.model.ConfigSplash;

/**
 * Stand-in for the com.viksaa.sssplash library (not served by any registry), written from its
 * callers: a splash activity that asks its subclass for a ConfigSplash (initSplash), shows the
 * background colour, the logo and the title built in code, runs the circular reveal, the logo
 * animation and the title animation one after another for their configured durations, and then
 * calls animationsFinished().
 */
public abstract class AwesomeSplash extends AppCompatActivity {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ConfigSplash config;
	private FrameLayout root;
	private ImageView logo;
	private TextView title;

	public abstract void initSplash(ConfigSplash configSplash);

	public abstract void animationsFinished();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) getSupportActionBar().hide();
		config = new ConfigSplash();
		initSplash(config);

		root = new FrameLayout(this);
		root.setBackgroundColor(ContextCompat.getColor(this, config.getBackgroundColor()));
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setGravity(Gravity.CENTER);
		logo = new ImageView(this);
		if (config.getLogoSplash() != 0) logo.setImageResource(config.getLogoSplash());
		logo.setVisibility(View.INVISIBLE);
		title = new TextView(this);
		title.setText(config.getTitleSplash());
		title.setTextColor(ContextCompat.getColor(this, config.getTitleTextColor()));
		title.setTextSize(config.getTitleTextSize());
		title.setGravity(Gravity.CENTER);
		title.setVisibility(View.INVISIBLE);
		column.addView(logo);
		column.addView(title);
		root.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);

		root.post(this::reveal);
		handler.postDelayed(this::showLogo, config.getAnimCircularRevealDuration());
	}

	private void reveal() {
		int w = root.getWidth(), h = root.getHeight();
		if (!root.isAttachedToWindow() || w == 0 || h == 0) return;
		int cx = edge(config.getRevealFlagX(), w), cy = edge(config.getRevealFlagY(), h);
		float radius = (float) Math.hypot(Math.max(cx, w - cx), Math.max(cy, h - cy));
		ViewAnimationUtils.createCircularReveal(root, cx, cy, 0, radius)
				.setDuration(config.getAnimCircularRevealDuration()).start();
	}

	private static int edge(int flag, int size) {
		return flag == 1 ? 0 : flag == 4 ? size : size / 2;
	}

	private void showLogo() {
		logo.setVisibility(View.VISIBLE);
		YoYo.with(config.getAnimLogoSplashTechnique()).duration(config.getAnimLogoSplashDuration()).playOn(logo);
		handler.postDelayed(this::showTitle, config.getAnimLogoSplashDuration());
	}

	private void showTitle() {
		title.setVisibility(View.VISIBLE);
		YoYo.with(config.getAnimTitleTechnique()).duration(config.getAnimTitleDuration()).playOn(title);
		handler.postDelayed(this::animationsFinished, config.getAnimTitleDuration());
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
