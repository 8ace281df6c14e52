/*
 * Lists three activity states: resumed, paused and destroyed.
 */
package com.bravaren.manycam

enum class ActivityState {
  Resumed,
  Paused,
  Destroyed
}
