/*
 * Thrown by ThumbnailUtils when a video yields no frame.
 */
package me.vellafen.util

class MediaMetadataRetrieverException: Exception()
