/*
 * Routes the app at launch. A stored login goes straight to MainActivity with no splash; otherwise
 * the splash layout shows for 2000 ms and then LoginActivity opens. Both routes finish the splash
 * after starting the next screen.
 */
package com.dranefen.luxortaxista;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import utils.GlobalVars;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(GlobalVars.getSigleObject(this).isLogin){
			Intent intent= new Intent(SplashActivity.this, MainActivity.class);
			// NO_ANIMATION skips the transition, so the redirect does not show as a screen change.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		}else{
			setContentView(R.layout.activity_splash);
			
			Handler mHandler =new Handler();
			// The Runnable does nothing once the user has left with back during the delay.
			mHandler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					if(isFinishing()) return;
					Intent intent= new Intent(SplashActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}, 2000);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
}
