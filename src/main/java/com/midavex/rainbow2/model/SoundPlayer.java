/*
 * Plays a playlist of music resources one after another through a MediaPlayer, and short effects
 * through a SoundPool. init must run first: it stores the context, resource ids and loop flag,
 * resets the shared track index to zero and prepares the first track without starting it. Each
 * track's completion listener either advances the index and starts the next track, or, after the
 * last one, releases the player and notifies the PlayListener. setMusicSt turns music off by
 * releasing a playing player and back on by rerunning init from the first track.
 */
package com.midavex.rainbow2.model;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;

public class SoundPlayer {
	/**
	 * Static, so every SoundPlayer instance shares this playlist position.
	 */
	static int currentIndex = 0;
	private Context context;
	private SoundPool soundPool;
	
	private PlayListener playListener;
	private MediaPlayer music;
	
	private boolean soundSt = true;
	private int[] musicIds;
	private boolean loop;
	private Map<Integer, Integer> soundMap;

	public void init(Context ctx,boolean loop,int... musicResourceId){
		this.context = ctx;
		this.musicIds = musicResourceId;
		this.loop = loop;
		currentIndex = 0;
		initSound();
		initMusic(musicIds[currentIndex],loop);
	}

	private void initSound(){
		if(soundPool == null){
			// At most four effects play at the same time.
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			soundMap = new HashMap<Integer, Integer>();
		}
	}

	private void initMusic(int resourceId,boolean loop){
		if(music == null){
			music = new MediaPlayer ();
		}
		// The previous player is released before a new one is created; MediaPlayer.create returns
		// a prepared player, so start can follow directly.
		music.release();
		music = MediaPlayer.create(context,resourceId);
		music.setLooping(loop);
		music.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// With three ids, indexes 0, 1 and 2 play in turn, and the listener fires once
				// index 2 ends.
				if(currentIndex+1 == musicIds.length){
					music.release();
					music = null;
					if(playListener != null){
						playListener.onPlayListFinished(true);
					}
				}else{
					currentIndex++;
					changeAndPlayMusic(musicIds[currentIndex]);
				}
			}
		});
	}

	public void release(){
		if(music != null) music.release();
	}

	public void playSound(int resId){
		if(soundSt){

			Integer soundId = soundMap.get(resId);
			if(soundId == null) return;
			soundPool.play(soundId, 1, 1, // 左、右声道音量
					1, // 优先级
					0, // 循环次数，0无值，-1 无限循环
					1); // 回放速度, 0.5--2.0之间
		}
	}

	public void pauseMusic(){
		if(!isPlaying()) return;
		music.pause();
	}
	public void startMusic(){
		if(isPlaying()) return;
		music.start();
	}
	
	public void changeAndPlayMusic(int resourceId){
		this.music.release();
		// Tracks after the first are prepared without looping, so the end of each one moves the
		// playlist on.
		initMusic(resourceId, false);
		startMusic();
	}

	public void setMusicSt(boolean musicSt) {
		
		if(musicSt){
			// A player released by turning music off or by the end of the playlist starts over.
			if(music == null) init(context, loop, musicIds);
			if(!isPlaying()) music.start();
		}else{
			// Only a playing player is stopped and released; a paused one stays allocated.
			if(music != null && isPlaying()){
				music.stop();
				music.release();
				music = null;
			}
		}
	}

	public boolean isSoundSt() {
		return soundSt;
	}

	public void setSoundSt(boolean soundSt) {
		this.soundSt = soundSt;
	}

	public void boom(){

	}
	public void setPlayListener(PlayListener listener){
		this.playListener = listener;
	}
	public boolean isPlaying(){
		try{
			// A released player throws IllegalStateException from isPlaying, and that case reads
			// as not playing.
			return music != null ? music.isPlaying() : false;
		}catch(Exception e){
			return false;
		}
	}
	
	public interface PlayListener{
		public void onPlayListFinished(boolean isFinished);
	}

}
