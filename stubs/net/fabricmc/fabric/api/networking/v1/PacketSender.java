package net.fabricmc.fabric.api.networking.v1;

/** Stand-in for Fabric API's PacketSender: a plain type; nothing here answers through it. Not Fabric's real code. */
public interface PacketSender {
}
