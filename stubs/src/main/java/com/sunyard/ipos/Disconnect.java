package com.sunyard.ipos;

/**
 * Stand-in for the Sunyard iPOS SDK: the device's Disconnect command.
 */
public abstract class Disconnect extends Command {
}
