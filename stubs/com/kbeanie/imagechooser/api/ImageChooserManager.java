/*
 * Stand-in for the image-chooser library (com.kbeanie.imagechooser), which no package registry
 * serves. The app only declares a field of this type, so the class has no members.
 */
package com.kbeanie.imagechooser.api;

public class ImageChooserManager {
}
