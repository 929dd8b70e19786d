/*
 * Consumes Retrofit response bodies on an RxJava stream and parses each into a Resp wrapper around
 * the subclass's type argument. A parsed response goes to onSuccess for code 0, to a login dialog
 * for the login codes, and to showError for any other code. Exceptions from upstream or from
 * parsing go through onError, which maps the exception class to a message. The payload type is
 * read once in the constructor from the generic superclass, so instances must be concrete or
 * anonymous subclasses with a real type argument.
 */
package com.privevex.user.api;

import android.os.Bundle;

import cn.kt.baselib.activity.BaseActivity;
import cn.kt.baselib.fragment.BaseFragment;
import cn.kt.baselib.view.BaseView;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;
import com.privevex.user.application.CApplication;
import com.privevex.user.dialog.LoadingDialogFragment;
import com.privevex.user.models.Resp;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

public abstract class ResponseSubscriber<T> extends ViewSubscriber {

    private Gson gson = new Gson();

    /**
     * Payload type T, resolved at construction and combined with Resp on every parse to build
     * Resp<T>.
     */
    private Type entityType;

    public ResponseSubscriber(BaseView view) {
        super(view);
        this.entityType = resolveEntityType(getClass());
    }

    @Override
    public void onNext(Object o) {
        // The stream must emit ResponseBody objects, because anything else fails this cast.
        parseBody((ResponseBody) o);
    }

    @Override
    public void onError(Throwable t) {
        // The parent call dismisses the loading indicator before the message is chosen.
        super.onError(t);
        t.printStackTrace();
        String message = ErrorMessages.DEFAULT_ERROR_MSG;
        // Stays -1 in every case except ApiException, which supplies its own code and message.
        // Exception types not matched below keep the default message.
        int code = -1;
        if (t instanceof JsonSyntaxException) {
            message = ErrorMessages.PARSE_ERROR_MSG;
        } else if (t instanceof ConnectException) {
            message = ErrorMessages.NETWORK_ERROR_MSG;
        } else if (t instanceof SocketTimeoutException) {
            message = ErrorMessages.NETWORK_ERROR_MSG;
        } else if (t instanceof HttpException) {
            message = ErrorMessages.SERVER_ERROR_MSG;
        } else if (t instanceof ApiException) {
            code = ((ApiException) t).getCode();
            message = t.getMessage();
        }
        showError(code, message);
    }

    public void parseBody(ResponseBody body) {
        // Runs first so that the loading indicator is dismissed whatever the outcome.
        super.onNext(body);
        if (body == null) {
            onError(new ApiException(-1, ErrorMessages.DEFAULT_ERROR_MSG));
        } else {
            try {
                TypeToken<Resp> token = new TypeToken<Resp>() {
                };
                // Builds Resp<entityType> at runtime. For a subscriber declared with User this
                // gives Resp<User>, so getData returns a User.
                TypeToken<?> respToken = TypeToken.getParameterized(token.getType(), entityType);
                Resp<T> resp = gson.fromJson(body.charStream(), respToken.getType());
                // Code 0 means success. Codes 700, 3 and 701 show the login dialog unless
                // CApplication's hideLoginPrompt is true. Any other code goes to showError with the
                // server message.
                if (resp.getCode() == 0) {
                    onSuccess(resp.getData(), resp.getMsg());
                }else if (resp.getCode() == 700||resp.getCode() == 3||resp.getCode() == 701) {
                        if (!CApplication.Companion.getHideLoginPrompt()) {
                            // The flag is set before the dialog is shown, even when no attached
                            // activity or fragment is found to host it.
                            CApplication.Companion.setShowShouldLogin(true);
                            LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
                            // Only code 701 passes the server message to the dialog, under the key
                            // msg.
                            if (resp.getCode() == 701) {
                                Bundle bundle = new Bundle();
                                bundle.putString("msg", resp.getMsg());
                                loadingDialog.setArguments(bundle);
                            }
                            if (isViewAttached()) {

                                // An activity uses its support fragment manager and a fragment
                                // uses its child manager. Any other view type gets no dialog.
                                if (viewRef.get() instanceof BaseActivity) {

                                    loadingDialog.showDialog(((BaseActivity)
                                            viewRef.get()).getSupportFragmentManager(), "lod");
                                }else if (viewRef.get() instanceof BaseFragment){

                                    loadingDialog.showDialog(((BaseFragment)
                                            viewRef.get()).getChildFragmentManager(), "lod");
                                }

                            }



                        }

                    }else {
                    showError(resp.getCode(), resp.getMsg());
                    }



            } catch (JsonSyntaxException e) {
                // Both parse failures go back through onError. A syntax error shows the parse
                // message and an I/O error shows the default one.
                onError(e);
            } catch (JsonIOException e) {
                onError(e);
            }
        }
    }

    public abstract void onSuccess(T data, String msg);

    public void showError(int code, String message) {
        // A subclass can override shouldHandleError to return false and suppress the message. The
        // code argument is not used here.
        if (shouldHandleError()) {
            if (viewRef != null && viewRef.get() != null) {
                ((BaseView) viewRef.get()).showErrorMessage(message);
            }
        }
    }

    protected boolean shouldHandleError() {
        return true;
    }

    /**
     * 从泛型父类中解析出Type
     */
    private static Type resolveEntityType(Class<?> clazz) {
        // For an anonymous new ResponseSubscriber<User>(view){} this is ResponseSubscriber<User>.
        // A raw subclass yields a plain Class and triggers the exception.
        Type genType = clazz.getGenericSuperclass();
        if (genType instanceof Class)
            throw new RuntimeException("Missing type parameter.");
        ParameterizedType pType = (ParameterizedType) genType;
        Type wrap = pType.getActualTypeArguments()[0];
        return $Gson$Types.canonicalize(wrap);
    }

}
