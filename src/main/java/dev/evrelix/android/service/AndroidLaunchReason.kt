/*
 * The reasons for a launch: the user opening it, device boot, package replacement or a system
 * restart.
 */
package dev.evrelix.android.service

enum class AndroidLaunchReason { USER_OPEN, OS_BOOT, PACKAGE_REPLACED, SYSTEM_RESTART }
