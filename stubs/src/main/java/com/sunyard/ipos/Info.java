package com.sunyard.ipos;

/**
 * Stand-in for the Sunyard iPOS SDK: the device's Info command.
 */
public abstract class Info extends Command {
}
