/*
 * Holds one fixed text string for the slideshow screen, set once in the constructor and exposed as
 * LiveData.
 */
package com.nortevo.pmrbcn.ui.slideshow;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SlideshowViewModel extends ViewModel {

    private final MutableLiveData<String> mText;

    public SlideshowViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is slideshow fragment");
    }

    /**
     * Exposes the mutable holder under its read-only LiveData type.
     */
    public LiveData<String> getText() {

        return mText;
    }



}
