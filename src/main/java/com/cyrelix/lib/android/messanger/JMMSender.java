package com.cyrelix.lib.android.messanger;

import android.os.Handler;
import android.os.Looper;

import com.cyrelix.lib.android.JMProject_AndroidApp;
import com.cyrelix.lib.core.structure.message.JMM;
import com.cyrelix.lib.core.structure.message.OnJMMResultListener;

/**
 * Message에대한 송신자 클래스
 * 서버의 reply를 처리하여 사용자에게 송신 처리에 대한 Callback을 받을 수 있다.
 * Class JMM에 대한 제네릭 Type을 가진다.
 */
public class JMMSender<T extends JMM> extends Thread {

    protected T mJMM = null;                    // 송신할 Message 객체
    private boolean mReportException = true;    // Exception 보고 여부 default = TRUE

    protected Handler mHandler = null;          // Result를 UI Thread에서 처리 받을지 여부 관련

    protected int mTimeOut = 5000;              // 송/수신 대기 시간
    protected int mRetryCount = 2;              // 송신 시도 횟수

    protected int mStartDelay = 0;              // 송신 성공 후, 결과 전달 전 딜레이 타임

    private String mServer_Domain = null;       // Server의 Domain 지정
    private String mServer_IP = null;           // Server의 IP 지정
    private int mServer_Port = -1;              // Server의 Port 지정

    /**
     * Sender의 송신 결과를 처리하는 콜백
     */
    private OnJMMResultListener<T> mResultListener = null;

    /**
     * Send/Receive시 Timeout 시간 지정
     */
    public JMMSender<T> setTimeOut(int timeout) {
        mTimeOut = timeout;
        return this;
    }

    /**
     * 송신 시도 횟수 지정(중간 실패 시 OnResult는 호출되지 않는다)
     */
    public JMMSender<T> setRetryCount(int retryCount) {
        mRetryCount = retryCount;
        return this;
    }

    /**
     * 송신 성공 후 결과 전달 전 딜레이 시간 지정
     */
    public JMMSender<T> setStartDelay(int iStartDelay) {
        mStartDelay = iStartDelay;
        return this;
    }

    /**
     * Message를 송신할 서버 지정
     */
    public JMMSender<T> setServer(String aServer_Domain, String aServer_IP, int aServer_Port) {
        // -1 marks an unset port. run() checks the same three values and skips sending when any of
        // them is unset.
        if (aServer_Domain == null || aServer_IP == null || aServer_Port == -1) {
            throw new IllegalArgumentException("wrong parameter (mServer_Domain == null || mServer_IP == null || mServer_Port == -1)");
        }
        mServer_Domain = aServer_Domain;
        mServer_IP = aServer_IP;
        mServer_Port = aServer_Port;
        return this;
    }

    /**
     * Constructor
     * Clazz Type JMM에 대한 기본 생성자를 호출한다.
     */
    public JMMSender(Class<T> aClazz) {
        try {
            // Needs an accessible no-argument constructor. Either reflective failure is rethrown
            // as IllegalArgumentException.
            init(aClazz.newInstance());
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Invalide JMM " + aClazz.getName());
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Invalide JMM " + aClazz.getName());
        }
    }


    /**
     * Sender에 대한 Result 콜백 지정
     */
    public JMMSender<T> setResultListener(OnJMMResultListener<T> aResultListener) {
        mResultListener = aResultListener;
        return this;
    }

    /**
     * 사용자 부모에게 송신 처리를 위한 결과값 전달 처리
     * 콜백 전달
     */
    protected void doOnResult() {
        if(mResultListener != null) {
            mResultListener.onResult(mJMM);
        }
    }

    /**
     * Sender 쓰레드 구동
     */
    @Override
    public void run() {
        // Without a network no send is tried. The message gets result code -2 and the listener is
        // still called, on the main thread unless setReplyNotOnUIThread was used.
        if(JMProject_AndroidApp.isNetworkAvailable() == false) {
            log("*** JMMSender Failure: Network is not avilable.");

            mJMM.List_Reply_DontMore = true;
            mJMM.Reply_ZZ_ResultCode = JMM.ResultCode_NetworkError;
            mJMM.Reply_ZZ_ResultMessage = "Network is not available.";

            if(mHandler != null) {
                mHandler.post( new Runnable() {
                    @Override
                    public void run() {
                        log("*** JMMSender Failure - Run On UI Thread");
                        doOnResult();
                    }
                }
                            ) ;
            } else {
                log("*** JMMSender Failure ");
                doOnResult();
            }
        } else if (mServer_Domain == null || mServer_IP == null || mServer_Port == -1) {
            // Returns here without calling the listener.
            log("wrong parameter (mServer_Domain == null || mServer_IP == null || mServer_Port == -1)");
        } else {
            log("*** JMMSender Start " + mJMM.getClass().getName());

            boolean bSendOK = false;

            // The count is post-decremented. With the default of 2, sendJMM is tried at most twice
            // and receives 1, then 0, as the remaining count. A count of 0 or less means no
            // attempt, which leads to the -1 failure path.
            while(bSendOK == false && mRetryCount-- > 0) {
                // Send/Receive 과정에서 지정된 횟수만큼 자동 재시도 처리를 한다.

                bSendOK = JMProject_AndroidApp.getApplication().sendJMM(mJMM, mServer_Domain, mServer_IP, mServer_Port, mTimeOut, mRetryCount);
            }

            if(bSendOK) {
                if(mStartDelay > 0) {
                    try {
                        // An interrupt only cuts the delay short; the result is still delivered.
                        Thread.sleep(mStartDelay);
                    } catch (InterruptedException e) {
                    }
                }

                if(mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            log("*** JMMSender Success - Run On UI Thread");
                            doOnResult();
                        }
                    });

                } else {
                    log("*** JMMSender Success ");
                    doOnResult();
                }

            } else {
                // Reached after every attempt fails. The code -1 here is distinct from -2 for no
                // network.
                mJMM.List_Reply_DontMore = true;
                mJMM.Reply_ZZ_ResultCode = JMM.ResultCode_Fail_UnknownException;
                mJMM.Reply_ZZ_ResultMessage = "Unknown error occurred.";

                if(mHandler != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            log("*** JMMSender Failure - Run On UI Thread");
                            doOnResult();
                        }
                    });
                } else {
                    log("*** JMMSender Failure ");
                    doOnResult();
                }
            }
            log("*** JMMSender End " + mJMM.getClass().getName());
        }
    }

    /**
     * Sender 처리 결과를 UI Thread에서 받을지 여부 Off 처리
     */
    public JMMSender<T> setReplyNotOnUIThread() {
        mHandler = null;
        return this;
    }

    /**
     * Constructor
     */
    public JMMSender(T aJMM, boolean bReportException){
        init(aJMM);
        mReportException = bReportException;
    }

    /**
     * 초기화
     */
    private void init(T aJMM) {
        // This handler is on the main looper, so by default results are posted to the UI thread.
        // setReplyNotOnUIThread clears it, so doOnResult then runs on this sender thread.
        mHandler = new Handler(Looper.getMainLooper());
        mJMM = aJMM;
    }


    private static void log(String aLog) {
    }
}
