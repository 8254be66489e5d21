/*
 * ViewModel that exposes a fixed placeholder string as read-only LiveData; the mutable holder is
 * set once in the constructor, and observers receive that value.
 */
package com.telroto.pegasus.ui.slideshow;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * 개요 : 슬라이드쇼 view의 DataModel 클래스
 **/
public class SlideshowViewModel extends ViewModel {

    private final MutableLiveData<String> mText;

    public SlideshowViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is slideshow fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
