// Stand-in for Minecraft's Click: a mouse click's position and button.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, int comp_4800) {
}
