/*
 * Reads the property on every call, so a change to it takes effect at once.
 */
package com.adventnet.netflow.smedia;

/**
 * The per-user traffic setting: on when the system property NFA_SocialMedia is true.
 */
public class SocialMediaBean {

	public static boolean isEnabled() {
		return Boolean.getBoolean("NFA_SocialMedia");
	}
}
