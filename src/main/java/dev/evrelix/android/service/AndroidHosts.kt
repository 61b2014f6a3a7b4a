/*
 * Holds the replaceable AndroidHostFactory, which defaults to the production factory.
 */
package dev.evrelix.android.service

internal object AndroidHosts {
    var factory: AndroidHostFactory = AndroidProductionHostFactory
}
