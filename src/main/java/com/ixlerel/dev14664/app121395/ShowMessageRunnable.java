package com.ixlerel.dev14664.app121395;

final class ShowMessageRunnable implements Runnable {

	final AudioService service;
	final String message;

	ShowMessageRunnable(AudioService audioService, String message)
	{
		service = audioService;
		this.message = message;
	}

	@Override
	public final void run()
	{
		service.showMessage(message);
	}
}
