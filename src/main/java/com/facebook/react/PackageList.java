package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import io.branch.rnbranch.RNBranchPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked package list that React Native's autolinking generates for this app: the core
 * package, then one package per native npm dependency (react-native-branch).
 */
public class PackageList {
  /** None of this app's autolinked packages needs the host. */
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new RNBranchPackage()
    ));
  }
}
