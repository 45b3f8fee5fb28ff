/*
 * Registers VitalsMonitorModule with React Native so JavaScript can call it, and contributes no
 * view managers.
 */
package com.bravitia.medical.modules.monitor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class VitalsMonitorPackage : ReactPackage {
  /**
   * A new module instance is built for each React application context.
   */
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(VitalsMonitorModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
