package com.ixlerel.dev14664.app121395;

final class AudioService$3 implements Runnable {

	final AudioService service;
	final String message;

	AudioService$3(AudioService audioService, String s)
	{
		service = audioService;
		message = s;
	}

	@Override
	public final void run()
	{
		service.showMessage(message);
	}
}
