/*
 * Shows one inspector's photo at full size, with the inspector's name as the action bar title. The
 * name and the image address come from the "nombre" and "link_imagen" intent extras. The shared
 * ImageLoader loads the image, and this screen configures it first if no other screen has.
 */
package com.dordaren.msmconectado.hacer;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import com.dordaren.msmconectado.R;
import com.dordaren.msmconectado.api2.NetworkHelper;

public class SingleInspectorActivity extends Activity {

	private void setupHeader(){
		Drawable headerDrawable = getResources().getDrawable(R.drawable.header_hacer_collapsed);
		headerDrawable.setAlpha(255);
		getActionBar().setBackgroundDrawable(headerDrawable);
		getActionBar().setIcon(getResources().getDrawable(R.drawable.ic_hacer));
		getActionBar().setTitle(getIntent().getStringExtra("nombre"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_inspector);
		// ignore offline
		NetworkHelper.isNetworkAvailable(getApplicationContext());
		NetworkHelper.isNetworkAvailable(getApplicationContext());
		// setup view
		 
		String uri = getIntent().getStringExtra("link_imagen");
		ImageView imageView = (ImageView)findViewById(R.id.imageView); 
		setupHeader();
		
		

		// The loader is a process-wide singleton, so this configuration with a 10 MB disk cache
		// (10 * 1024 * 1024 = 10485760 bytes) applies only if this screen is the first to init it;
		// SingleMascota configures 100 MB instead.
		if (!ImageLoader.getInstance().isInited()) {
			//Create imageLoaderConfiguration
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
					getApplicationContext());
			config.threadPriority(Thread.MAX_PRIORITY);
			config.denyCacheImageMultipleSizesInMemory();
			config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
			config.diskCacheSize(10 * 1024 * 1024);
			// LIFO runs the most recently queued image request first.
			config.tasksProcessingOrder(QueueProcessingType.LIFO);
			ImageLoaderConfiguration imageConfig = config.build();
			ImageLoader.getInstance().init(imageConfig);
		} 
		
		// Stretches the image view to fill its parent in both directions before the image is set.
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ImageLoader.getInstance().displayImage(uri, imageView);

	}

}
