package com.evrinix.quizitalia;

/**
 * e' una semplice interfaccia per tenere traccia dei thread
 * che caricano le immagini
 *
 */
public interface InterfaceClosedThread {
	/**
	 * Called when an image-loading thread starts, so the owner can count active loaders.
	 */
	void addImageThread();

	void removeImageThread();
}
