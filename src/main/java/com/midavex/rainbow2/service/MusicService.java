/*
 * Bound service that owns one SoundPlayer for its whole lifetime and hands it to clients through a
 * local Binder.
 */
package com.midavex.rainbow2.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.midavex.rainbow2.model.SoundPlayer;

public class MusicService extends Service {

	LocalBinder myBinder = new LocalBinder();
	SoundPlayer player = new SoundPlayer();
	public class LocalBinder extends Binder{
		public MusicService getService(){
			// Every call releases the player's current music, so a client must call init again
			// before playing.
			player.release();
			return MusicService.this;
		}
	}

	public SoundPlayer getPlayer(){
		return this.player;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Music is released once the last client unbinds.
		player.release();
		return super.onUnbind(intent);
	}
}
