/*
 * Declares an IResponse type that carries no fields or methods.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;

public class RemoteKeyResponse implements IResponse {
}
