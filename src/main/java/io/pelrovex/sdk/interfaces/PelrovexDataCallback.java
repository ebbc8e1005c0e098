/*
 * Callback for SDK calls: onSuccess receives the data, and onFailure receives the error as a
 * BaseResponse.
 */
package io.pelrovex.sdk.interfaces;

import io.pelrovex.sdk.model.BaseResponse;

public interface PelrovexDataCallback<T> {
    void onSuccess(T data);

    void onFailure(BaseResponse error);
}
