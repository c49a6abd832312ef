// Stand-in for the game's frame capture (class_10219) passed along when a frame is presented; it holds nothing here.
package net.minecraft;

public class class_10219 {
}
