/*
 * Names the two mute states, muted and unmuted.
 */
package com.bravaren.manycam.data.audio

enum class MuteState {
  Muted,
  UnMuted
}
