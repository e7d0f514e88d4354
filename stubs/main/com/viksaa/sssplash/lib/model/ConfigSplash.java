package com.viksaa.sssplash.lib.model;

import com.daimajia.androidanimations.library.Techniques;

/**
 * Stand-in for the com.viksaa.sssplash library (not served by any registry), written from its
 * callers: what a splash screen shows and how long each of its animations runs. Colours and the
 * logo are resource ids, durations are milliseconds. The reveal flags name where the circular
 * reveal starts: 1 at the left/top edge, 2 in the middle, 4 at the right/bottom edge.
 */
public class ConfigSplash {

	private int backgroundColor = android.R.color.black;
	private int animCircularRevealDuration = 1000;
	private int revealFlagX = 2;
	private int revealFlagY = 2;
	private int logoSplash;
	private int animLogoSplashDuration = 1000;
	private Techniques animLogoSplashTechnique = Techniques.FadeIn;
	private String titleSplash = "";
	private int titleTextColor = android.R.color.white;
	private float titleTextSize = 20f;
	private int animTitleDuration = 1000;
	private Techniques animTitleTechnique = Techniques.FadeIn;

	public void setBackgroundColor(int colorRes) { backgroundColor = colorRes; }
	public int getBackgroundColor() { return backgroundColor; }

	public void setAnimCircularRevealDuration(int ms) { animCircularRevealDuration = ms; }
	public int getAnimCircularRevealDuration() { return animCircularRevealDuration; }

	public void setRevealFlagX(int flag) { revealFlagX = flag; }
	public int getRevealFlagX() { return revealFlagX; }

	public void setRevealFlagY(int flag) { revealFlagY = flag; }
	public int getRevealFlagY() { return revealFlagY; }

	public void setLogoSplash(int drawableRes) { logoSplash = drawableRes; }
	public int getLogoSplash() { return logoSplash; }

	public void setAnimLogoSplashDuration(int ms) { animLogoSplashDuration = ms; }
	public int getAnimLogoSplashDuration() { return animLogoSplashDuration; }

	public void setAnimLogoSplashTechnique(Techniques technique) { animLogoSplashTechnique = technique; }
	public Techniques getAnimLogoSplashTechnique() { return animLogoSplashTechnique; }

	public void setTitleSplash(String title) { titleSplash = title; }
	public String getTitleSplash() { return titleSplash; }

	public void setTitleTextColor(int colorRes) { titleTextColor = colorRes; }
	public int getTitleTextColor() { return titleTextColor; }

	public void setTitleTextSize(float sp) { titleTextSize = sp; }
	public float getTitleTextSize() { return titleTextSize; }

	public void setAnimTitleDuration(int ms) { animTitleDuration = ms; }
	public int getAnimTitleDuration() { return animTitleDuration; }

	public void setAnimTitleTechnique(Techniques technique) { animTitleTechnique = technique; }
	public Techniques getAnimTitleTechnique() { return animTitleTechnique; }
}
