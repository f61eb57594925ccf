package com.sunyard.ipos;

/**
 * Stand-in for the Sunyard iPOS SDK: the device's Connect command.
 */
public abstract class Connect extends Command {
}
