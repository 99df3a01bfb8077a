/*
 * A closed set of media choices that GetMediaContent maps to MIME-type lists.
 */
package me.vellafen.ui

sealed interface MediaContent {
    object ImageAndVideo : MediaContent
    object ImageOnly : MediaContent
}
