package net.meltavo.dynamicskins.common.avatar;

/**
 * Which avatar image applies: idle or talking.
 */
public enum AvatarState { IDLE, TALKING }
