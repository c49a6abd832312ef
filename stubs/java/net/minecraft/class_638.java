// Stand-in for Minecraft's client world (ClientWorld); only its presence matters to callers.
package net.minecraft;

public class class_638 {
}
