/*
 * Applies a color picked in the color picker: stores it on the activity, sets it as the crop
 * view's paint color and shows the matching pencil button background.
 */
package me.vellafen.ui.photoeditor

import me.vellafen.ui.photoeditor.PhotoEditorActivity.PencilColor

import petrov.kristiyan.colorpicker.ColorPicker

class PencilColorPickListener(private val activity: PhotoEditorActivity) :
    ColorPicker.OnFastChooseColorListener {

    override fun onCancel() {}

    override fun setOnFastChooseColorListener(position: Int, color: Int) {
        activity.selectedColor = color

        val binding = activity.binding

        binding.customCropImageView.setPaintColor(color)

        val pencilColorButton = binding.pencilColorButton

        // Throws NoSuchElementException if no PencilColor has exactly this colorInt.
        pencilColorButton.setBackgroundResource(
            PencilColor.values().first { it.colorInt == color }.resId
        )
    }
}
