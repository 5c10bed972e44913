package com.zennerix.jijin.example

import org.robolectric.shadows.ShadowBuild

/** The device's part for JjPictureSelector's Motion Photos: which phone it reports. */
fun Host.installMotionPhotoDevice() {
  // `@phone MANUFACTURER [BRAND]`: the phone's maker (and brand, the maker when left out).
  device["phone"] = { arg ->
    val words = arg.split(' ').filter { it.isNotBlank() }
    ShadowBuild.setManufacturer(words[0])
    ShadowBuild.setBrand(words.getOrElse(1) { words[0] })
  }
}
