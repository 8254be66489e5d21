package com.telroto.pegasus.ui.gallery;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * 개요 : Gallery fragment view의 DataModel 클래스
 **/
public class GalleryViewModel extends ViewModel {
    /**
     * 개요 : LiveData 객체 (data가 바꼈을 때 UI를 change 할 수 있다)
     **/
    private final MutableLiveData<String> mText;

    /**
     * The starting text is set at construction, so observers receive it at once; setValue must run
     * on the main thread.
     */
    public GalleryViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is gallery fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
