package com.elvibex.vcs.type;

/**
 * What clearing a transaction removes: DELETE_ALL also removes its attribute and OCR rows,
 * DELETE_VIDEO_AND_PHOTO only its video and photo files.
 */
public enum DeleteType {
    DELETE_ALL,
    DELETE_VIDEO_AND_PHOTO
}
