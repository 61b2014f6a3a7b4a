/*
 * Lists the three app pages, each carrying its Russian title text.
 */
package dev.evrelix.ui

enum class EvreLixPage(val title: String) {
    STATUS("Сейчас"),
    SETTINGS("Настройки"),
    BADGES("Награды");
}
