/*
 * Builds the React Native host for the app: the autolinked package list plus four local packages,
 * with Hermes on and both developer support and the New Architecture off, loading "index" as the
 * JS entry module. reactHost is not stored; every read asks getDefaultReactHost for a host built
 * from reactNativeHost. onCreate turns on Branch logging and creates its automatic instance, then
 * initializes SoLoader with the merged native-library mapping.
 */
package com.bravitia.medical

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.PackageList
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

import io.branch.rnbranch.RNBranchModule

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              // The local packages are appended to the autolinked list, so they load alongside
              // whatever autolinking found.
              add(com.bravitia.medical.modules.x3.X3CodecPackage())
              // Nordic DFU bridge for OTA band firmware updates.
              add(com.bravitia.medical.modules.dfu.BandDfuPackage())
              add(com.bravitia.medical.modules.monitor.VitalsMonitorPackage())
              add(com.bravitia.medical.modules.MLPredictionsPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    RNBranchModule.enableLogging()
    RNBranchModule.getAutoInstance(this)
    // Runs after the Branch setup and before any React Native code needs native libraries.
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
