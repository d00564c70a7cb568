/*
 * Captures one finger from a USB fingerprint reader, shows its image and quality rating, and
 * records the result on the FingerPrintTemp passed in through setFinger. On resume, initDevice
 * opens the reader after a delay and starts an auto-on notifier. The notifier's finger-present
 * callback posts to mHandler, which runs captureFinger on the handler's thread. captureFinger
 * reads an image, builds a template and rates its quality, then matchFingerAsync checks the
 * template against the other temporary fingers and the stored data for this finger's uuid. If
 * nothing matches, the template, an encrypted JPEG and the quality are written onto
 * fingerPrintTemp; accept, delete and skip then save that object through the view model.
 */
package com.zenvino.insyt.secugenfingerprint.fragments;

import ValdaTor.FDxSDKPro.JSGFPLib;
import ValdaTor.FDxSDKPro.SGAutoOnEventNotifier;
import ValdaTor.FDxSDKPro.SGDeviceInfoParam;
import ValdaTor.FDxSDKPro.SGFingerInfo;
import ValdaTor.FDxSDKPro.SGFingerPresentEvent;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zenvino.insyt.secugenfingerprint.R;
import com.zenvino.insyt.secugenfingerprint.adapters.SkipReasonAdapter;
import com.zenvino.insyt.secugenfingerprint.db.AppViewModel;
import com.zenvino.insyt.secugenfingerprint.db.Repository;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerData;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrint;
import com.zenvino.insyt.secugenfingerprint.db.models.FingerPrintTemp;
import com.zenvino.insyt.secugenfingerprint.models.Option;
import com.zenvino.insyt.secugenfingerprint.utils.FileManager;
import com.zenvino.insyt.secugenfingerprint.utils.MessageBox;
import com.zenvino.insyt.secugenfingerprint.utils.PrefsManager;
import com.zenvino.insyt.secugenfingerprint.utils.Utils;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CaptureFragment extends Fragment implements SGFingerPresentEvent {

    /**
     * Action string shared by the permission PendingIntent and the IntentFilter, so the USB
     * permission result is delivered to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String TAG = CaptureFragment.class.getSimpleName();
    /**
     * Bundle key under which fingerPrintTemp is written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String STATE_FINGER = "finger";
    private Repository repository;
    /**
     * Set to true when initDevice has to ask the user for USB access.
     */
    private boolean usbPermissionRequested;

    @BindView(R.id.finger_placeholder)
    ImageView mPlaceholder;

    @BindView(R.id.quality)
    TextView mQuarlity;

    @BindView(R.id.rate)
    TextView mRate;

    @BindView(R.id.finger_name)
    TextView mFingername;

    @BindView(R.id.finger_instruction)
    TextView mInstruction;

    @BindView(R.id.mProgressLayout)
    LinearLayout mProgressLayout;

    @BindView(R.id.accept)
    Button mAccept;

    @BindView(R.id.rootView)
    LinearLayout mRootView;

    private PendingIntent mPermissionIntent;
    private IntentFilter filter;

    /**
     * Created and started each time a capture is armed, in initDevice and in tryAgain; stopped in
     * the finger-present callback, onPause and onDetach.
     */
    private SGAutoOnEventNotifier autoOn;
    private JSGFPLib sgfplib;
    /**
     * Raw image from the reader, one byte per pixel, reallocated at width times height on every
     * capture.
     */
    private byte[] mRegisterImage;
    /**
     * Sized in initDevice to the device's maximum template length; it is reused and zeroed before
     * each new template is built.
     */
    private byte[] mRegisterTemplate;

    private AppViewModel mAppViewModel;
    /**
     * Width and height come from the device info in initDevice; they size the raw image buffer and
     * the grayscale bitmap.
     */
    private int mImageWidth;
    private int mImageHeight;
    private int mImageDPI;
    private PrefsManager mPrefs;
    private FingerPrintTemp fingerPrintTemp;
    /**
     * These three lists are replaced by the LiveData observers in onCreateView and read by
     * matchFingerAsync; they stay empty until the first emission arrives.
     */
    private List<FingerPrintTemp> fingerPrintTempList = new ArrayList<>();
    private List<FingerPrint> localfingers = new ArrayList<>();
    private List<FingerData> fingerDataDb = new ArrayList<>();
    /**
     * Name of the finger that matched, written in doInBackground and read in onPostExecute to
     * build the message.
     */
    private String finger_exist = "";
    /**
     * Grayscale image of the latest accepted capture; qualityRating shows it in place of the
     * rating placeholder when it is set.
     */
    private Bitmap bitmap;
    /**
     * One-element array, because GetMaxTemplateSize returns the size by writing into it.
     */
    private int[] mMaxTemplateSize = new int[1];
    /**
     * True only while a capture is armed; the handler ignores finger events when it is false, and
     * tryAgain re-arms only when it is false.
     */
    private boolean autoEnabled = false;


    /**
     * Must be called before the view is created, because onCreateView and the menu code read
     * fingerPrintTemp without a null check.
     */
    public void setFinger(FingerPrintTemp fingerPrintTemp) {
        this.fingerPrintTemp = fingerPrintTemp;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen the system makes again, after a rotation or a restart of the process, takes
        // its finger from the saved state.
        if (savedInstanceState != null) {
            fingerPrintTemp = (FingerPrintTemp) savedInstanceState.getSerializable(STATE_FINGER);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_FINGER, fingerPrintTemp);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_capture, container, false);
        ButterKnife.bind(this, view);

        // The repository and the view model are both created here; the rest of this class uses the
        // view model for reads and writes.
        repository = new Repository(getActivity().getApplication());
        mAppViewModel = ViewModelProviders.of(this).get(AppViewModel.class);

        // fingerPrintTemp must be set through setFinger, or restored in onCreate, before the
        // view is created, since it is read here without a null check.
        String instruction = String.format(getString(R.string.finger_information), fingerPrintTemp.getFinger_name());
        mInstruction.setText(instruction);
        mFingername.setText(fingerPrintTemp.getFinger_name());
        mPlaceholder.setImageResource(fingerPrintTemp.getPlaceholder());


        mPrefs = new PrefsManager(getContext());

        // A quality of 0 means nothing has been captured yet, since delete and skip reset it to 0;
        // any other value restores the rating text and placeholder.
        if (fingerPrintTemp.getQuality() != 0) {
            qualityRating(fingerPrintTemp.getQuality());
        }

        // Data that is already present means the finger was captured earlier. Its JPEG is stored
        // encrypted as uuid.jpg, under the app directory from prefs when one is set and under the
        // default location otherwise, and a decrypted copy is shown. Because this runs after
        // qualityRating, the file image replaces the rating placeholder.
        if (fingerPrintTemp.getData() != null) {
            String image_name = fingerPrintTemp.getUuid().concat(".jpg");
            if (!TextUtils.isEmpty(mPrefs.getAppDirectory())) {
                if (FileManager.checkFingerPrintImageFile(image_name, mPrefs.getAppDirectory())) {
                    mPlaceholder.setImageURI(Uri.fromFile(FileManager.decryptedImage(FileManager.getFingerPrintImageFile(image_name, mPrefs.getAppDirectory()))));
                }
            } else {
                if (FileManager.checkFingerPrintImageFile(image_name)) {
                    mPlaceholder.setImageURI(Uri.fromFile(FileManager.decryptedImage(FileManager.getFingerPrintImageFile(image_name))));
                }
            }
        }


        // The observers are bound to the view lifecycle, so they stop updating the fields once the
        // view is destroyed.
        mAppViewModel.getAllFingerPrints().observe(getViewLifecycleOwner(), localfingers -> {
            this.localfingers = localfingers;
        });

        mAppViewModel.getFingerPrintsData(fingerPrintTemp.getUuid()).observe(getViewLifecycleOwner(), fingerData -> {
            this.fingerDataDb = fingerData;
        });

        mAppViewModel.getAllFingerPrintsTemps().observe(getViewLifecycleOwner(), fingerPrintTemps -> {
            this.fingerPrintTempList = fingerPrintTemps;
        });

        // Returning true consumes every touch that reaches the root view, so touches do not pass
        // through to whatever lies beneath this fragment.
        view.setOnTouchListener((v, event) -> true);

        // Needed so that onCreateOptionsMenu is called and the delete and skip items appear.
        setHasOptionsMenu(true);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The reader is opened 2000 ms after resume, through mHandler. Because onPause clears the
        // handler, a pause within that window cancels the open.
        mHandler.postDelayed(this::initDevice, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The reader set up on resume is let go, and set up again on the next resume.
        mHandler.removeCallbacksAndMessages(null);
        // autoOn is still null if initDevice never reached the point where it starts the notifier;
        // the resulting exception is caught and logged here.
        try {
            autoOn.stop();
            autoEnabled = false;
            sgfplib.CloseDevice();
        } catch (Exception e) {
            Log.d(TAG, "onPause Exception ==: " + e.getMessage());
        }
    }


    private void initDevice() {
        try {

            // The broadcast PendingIntent built here is handed to requestPermission, and the
            // user's answer comes back through mUsbReceiver.
            mPermissionIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(ACTION_USB_PERMISSION), 0);
            filter = new IntentFilter(ACTION_USB_PERMISSION);
            sgfplib = new JSGFPLib((UsbManager) getActivity().getSystemService(Context.USB_SERVICE));
            getActivity().registerReceiver(mUsbReceiver, filter);

            // Only a result of 0 continues to device lookup. Any other result shows a dialog that
            // cannot be cancelled, and its OK button pops this fragment off the back stack.
            long error = sgfplib.Init(255L);

            if (error != 0L) {
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                // Result 55 selects the not-supported message; every other nonzero result shows
                // the generic initialization failure.
                if (error == 55L) {
                    dlgAlert.setMessage(R.string.fingerprint_not_supported);
                } else {
                    dlgAlert.setMessage(R.string.device_initaillized_failed);
                }

                dlgAlert.setTitle(R.string.insyt_fingerprint);
                dlgAlert.setPositiveButton(R.string.ok,
                        (dialog, which) -> getActivity().getSupportFragmentManager().popBackStack());
                dlgAlert.setCancelable(false);
                dlgAlert.create().show();
            } else {


                UsbDevice usbDevice = sgfplib.GetUsbDevice();
                // A null device means no reader is attached; the same non-cancellable dialog
                // closes the screen.
                if (usbDevice == null) {
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(getActivity());
                    dlgAlert.setMessage(R.string.sensor_not_found);
                    dlgAlert.setTitle(R.string.insyt_fingerprint);
                    dlgAlert.setPositiveButton(R.string.ok,
                            (dialog, which) -> getActivity().getSupportFragmentManager().popBackStack());
                    dlgAlert.setCancelable(false);
                    dlgAlert.create().show();
                } else {


                    boolean hasPermission = sgfplib.GetUsbManager().hasPermission(usbDevice);
                    Log.d(TAG, "Has Permission : " + hasPermission);
                    // When access is missing, only the request is sent and hasPermission stays
                    // false, so the device is not opened in this call; mUsbReceiver only logs the
                    // answer.
                    if (!hasPermission) {
                        Log.d(TAG, "Requesting USB Permission");
                        usbPermissionRequested = true;
                        sgfplib.GetUsbManager().requestPermission(usbDevice, mPermissionIntent);
                    } else {

                        hasPermission = sgfplib.GetUsbManager().hasPermission(usbDevice);
                        Log.d(TAG, "Waiting for USB Permission");
                        int i = 0;
                        while (hasPermission == false && i <= 40) {
                            ++i;
                            hasPermission = sgfplib.GetUsbManager().hasPermission(usbDevice);
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (hasPermission) {
                        Log.d(TAG, "Opening Valdator Device");
                        error = sgfplib.OpenDevice(0);
                        Log.d(TAG, "Error returned is : " + error);
                        if (error == 0L) {
                            // The notifier is started before the device info is read. This works
                            // because its callback only posts to mHandler, and that message is
                            // handled after initDevice returns on the same thread, by which time
                            // the image size and template buffer are set.
                            autoOn = new SGAutoOnEventNotifier(sgfplib, this);
                            autoOn.start();
                            autoEnabled = true;
                            SGDeviceInfoParam deviceInfo = new SGDeviceInfoParam();
                            error = sgfplib.GetDeviceInfo(deviceInfo);
                            mImageWidth = deviceInfo.imageWidth;
                            mImageHeight = deviceInfo.imageHeight;
                            mImageDPI = deviceInfo.imageDPI;
                            // The template buffer can only be allocated after this call, because
                            // its size comes from the device.
                            sgfplib.GetMaxTemplateSize(mMaxTemplateSize);
                            mRegisterTemplate = new byte[mMaxTemplateSize[0]];
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @OnClick(R.id.try_again)
    void tryAgain() {
        try {
            if (!autoEnabled) {
                autoOn = new SGAutoOnEventNotifier(sgfplib, this);
                autoOn.start();
                autoEnabled = true;
                mPlaceholder.setImageResource(fingerPrintTemp.getPlaceholder());
                mQuarlity.setText("");
                fingerPrintTemp.setData(null);
                MessageBox.showToast(getActivity(), getString(R.string.place_finger_info_again));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.accept)
    void accept() {
        // Saves the finger as it stands, captured or not, then leaves the screen.
        mAppViewModel.addTempFinger(fingerPrintTemp);
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // This locks on the receiver instance itself. The receiver only logs whether
                // access was granted; it does not open the device.
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            Log.d(TAG, "USB BroadcastReceiver VID : " + device.getVendorId());
                            Log.d(TAG, "USB BroadcastReceiver PID: " + device.getProductId());
                        } else
                            Log.e(TAG, "mUsbReceiver.onReceive() Device is null");
                    } else {
                        Log.e(TAG, "mUsbReceiver.onReceive() permission denied for device " + device);
                    }
                }
            }
        }
    };


    @Override
    public void SGFingerPresentCallback() {
        Log.d(TAG, "Auto Capture Actvated");
        autoOn.stop();
        mHandler.sendMessage(new Message());
    }


    /**
     * Created on the thread that builds the fragment, so it handles messages on that thread. It
     * also runs the delayed initDevice. Once onPause or a finished capture has set autoEnabled to
     * false, later messages are dropped.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.d(TAG, "Auto Detect Recieved in Message " + msg.toString());
            if (autoEnabled) {
                captureFinger();
            }
        }
    };

    private void captureFinger() {

        if (mRegisterImage != null) mRegisterImage = null;

        // One byte per pixel; for example, a 260 by 300 image needs a 78000-byte buffer.
        mRegisterImage = new byte[mImageWidth * mImageHeight];
        // The template format comes from prefs and has to be set before CreateTemplate, so the
        // template is built in the chosen format.
        sgfplib.SetTemplateFormat((short) mPrefs.getTemplateFormat());
        long error = sgfplib.GetImage(mRegisterImage);
        Log.d(TAG, "Get Image Ex result : " + error);


        SGFingerInfo fpInfo = new SGFingerInfo();
        // The template buffer is cleared so that no bytes from an earlier, longer template are
        // left after the new one.
        for (int i = 0; i < mRegisterTemplate.length; ++i)
            mRegisterTemplate[i] = 0;

        int[] quality = new int[1];

        fpInfo.FingerNumber = 10;
        fpInfo.ImageQuality = quality[0];
        fpInfo.ImpressionType = 0;
        error = sgfplib.CreateTemplate(fpInfo, mRegisterImage, mRegisterTemplate);
        Log.d(TAG, "Template Result Error  : " + error + " Width");

        // GetImageQuality writes the score into quality[0], and that score decides which branch
        // runs below.
        error = sgfplib.GetImageQuality(mImageWidth, mImageHeight, mRegisterImage, quality);

        // The capture is disarmed before any dialog appears, so tryAgain from those dialogs can
        // start a fresh notifier.
        autoEnabled = false;

        // Quality below 20 is rejected and the only choice is to retry. From 20 to 79 the user can
        // keep the capture or retry. At 80 and above matching starts at once. For example, 65
        // opens the keep-or-retry dialog, and OK there runs the same duplicate check as a score of
        // 90.
        if (quality[0] < 20) {
            String validation_message = String.format(getString(R.string.print_quality_too_bad), String.valueOf(quality[0]));

            MessageBox.showMessageOK(getActivity(), validation_message, (dialogInterface, i) -> {
                tryAgain();
                dialogInterface.dismiss();
            });
        } else if (quality[0] < 80) {
            String validation_message = String.format(getString(R.string.quality_not_good), String.valueOf(quality[0]));

            MessageBox.showMessageOKCancel(getActivity(), "", getString(R.string.ok), getString(R.string.try_again), validation_message,
                    (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        // The lambda reads quality[0] later, which is allowed because the array
                        // reference is effectively final.
                        new matchFingerAsync(quality[0]).execute(new byte[][]{mRegisterTemplate});
                    },
                    (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                        tryAgain();
                    }
            );
        } else {
            new matchFingerAsync(quality[0]).execute(new byte[][]{mRegisterTemplate});
        }

    }


    /**
     * Runs the duplicate check off the main thread and shows the progress layout while it runs; it
     * returns true when the new template matches an existing one.
     */
    private class matchFingerAsync extends AsyncTask<byte[], Integer, Boolean> {

        private int imgQuality = 0;

        public matchFingerAsync(int quality) {
            this.imgQuality = quality;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(byte[]... params) {
            byte[] registerTemplate = params[0];
            Log.d(TAG, "Matching Finger...........");
            boolean isPresent = false;
            // First pass: every temporary finger that holds data. The first match stores that
            // finger's name and ends the search.
            for (FingerPrintTemp fingerPrintTemp : fingerPrintTempList) {
                boolean[] matched = new boolean[1];
                if (fingerPrintTemp != null && fingerPrintTemp.getData() != null) {
                    // MatchTemplate reports through matched[0]; 5l is passed as the match setting
                    // unchanged.
                    sgfplib.MatchTemplate(fingerPrintTemp.getData(), registerTemplate, 5l, matched);
                    if (matched[0]) {
                        finger_exist = "";
                        finger_exist = fingerPrintTemp.getFinger_name();
                        isPresent = true;
                        break;
                    }
                }
            }

            // Second pass, which runs only without a first-pass match: the stored data records for
            // this finger's uuid. A match here is reported with the generic this-finger text
            // instead of a name.
            if (!isPresent) {
                if (fingerDataDb != null) {
                    for (FingerData fingerData : fingerDataDb) {
                        boolean[] matched = new boolean[1];
                        if (fingerData != null && fingerData.getData() != null) {
                            sgfplib.MatchTemplate(fingerData.getData(), registerTemplate, 5l, matched);
                            if (matched[0]) {
                                finger_exist = getString(R.string.this_finger);
                                isPresent = true;
                                break;
                            }
                        }
                    }
                }
            }

            return isPresent;
        }

        @Override
        protected void onPostExecute(Boolean isPresent) {
            super.onPostExecute(isPresent);
            mProgressLayout.setVisibility(View.GONE);
            // A duplicate discards the capture. The message names the match, and closing it
            // re-arms the reader through tryAgain.
            if (isPresent) {
                String validation_message = String.format(getActivity().getString(R.string.finger_already_exist), finger_exist);
                MessageBox.showMessageOK(getActivity(), validation_message, (dialogInterface, i) -> {
                    tryAgain();
                    dialogInterface.dismiss();
                });
            } else {
                mQuarlity.setVisibility(View.VISIBLE);
                mQuarlity.setText(String.format(getString(R.string.quality_value), String.valueOf(imgQuality)));
                mAccept.setVisibility(View.VISIBLE);
                // The raw image is turned into a bitmap, which is shown, written to disk and
                // reused later by qualityRating.
                bitmap = toGrayscale(mRegisterImage);
                mPlaceholder.setImageBitmap(bitmap);
                fingerPrintTemp.setData(mRegisterTemplate);
                fingerPrintTemp.setQuality(imgQuality);

                // The JPEG is saved under uuid.jpg in the same directory choice onCreateView uses
                // to read it back, then encrypted. setSet and setTemplate run only if both file
                // steps succeed; on failure a toast is shown, but the data and quality set above
                // are kept.
                try {
                    String image_name = fingerPrintTemp.getUuid().concat(".jpg");
                    if (!TextUtils.isEmpty(mPrefs.getAppDirectory())) {
                        FileManager.saveImageJPEG(bitmap, image_name, mPrefs.getAppDirectory());
                        FileManager.encryptImageFile(FileManager.getFingerPrintImageFile(image_name, mPrefs.getAppDirectory()));
                    } else {
                        FileManager.saveImageJPEG(bitmap, image_name);
                        FileManager.encryptImageFile(FileManager.getFingerPrintImageFile(image_name));
                    }

                    // The template is also kept as Base64 text on fingerPrintTemp.
                    String encoded_text = Utils.encodeTemplateToBase64Binary(mRegisterTemplate);
                    fingerPrintTemp.setSet(1);
                    fingerPrintTemp.setTemplate(encoded_text);
                } catch (IOException e) {
                    e.printStackTrace();
                    MessageBox.showToast(getContext(), "Capture Error " + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageBox.showToast(getContext(), "Capture Error " + e.getMessage());
                }
                // Clears any earlier skip, because the finger now has a real capture.
                fingerPrintTemp.setSkip(false);
                qualityRating(imgQuality);
            }
        }

    }

    /**
     * Uses the same bands as captureFinger: below 20 is invalid, 20 to 79 is poor, and 80 or above
     * is good. For each band it shows the quality text and the captured bitmap, or the matching
     * placeholder when no bitmap exists. For example, a restored quality of 50 with no bitmap
     * shows the poor placeholder.
     */
    private void qualityRating(int quality) {
        mRate.setVisibility(View.VISIBLE);
        if (quality < 20) {
            mRate.setText(getString(R.string.invalid));
            mQuarlity.setVisibility(View.VISIBLE);
            mQuarlity.setText(String.format(getString(R.string.quality_value), String.valueOf(quality)));
            if (bitmap != null) {
                mPlaceholder.setImageBitmap(bitmap);
            } else {
                mPlaceholder.setImageResource(fingerPrintTemp.getPlaceholder_rejected());
            }

        } else if (quality < 80) {
            mRate.setText(getString(R.string.poor));
            mQuarlity.setVisibility(View.VISIBLE);
            mQuarlity.setText(String.format(getString(R.string.quality_value), String.valueOf(quality)));
            if (bitmap != null) {
                mPlaceholder.setImageBitmap(bitmap);
            } else {
                mPlaceholder.setImageResource(fingerPrintTemp.getPlaceholder_poor());
            }

        } else {
            mRate.setText(getString(R.string.good));
            mQuarlity.setVisibility(View.VISIBLE);
            mQuarlity.setText(String.format(getString(R.string.quality_value), String.valueOf(quality)));
            if (bitmap != null) {
                mPlaceholder.setImageBitmap(bitmap);
            } else {
                mPlaceholder.setImageResource(fingerPrintTemp.getPlaceholder_good());
            }

        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            autoOn.stop();
            autoEnabled = false;
            getActivity().unregisterReceiver(mUsbReceiver);
        } catch (Exception e) {
            Log.d(TAG, "onDetach Execption ==: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(mUsbReceiver);
        } catch (Exception e) {
            Log.d(TAG, "onDetach Execption ==: " + e.getMessage());
        }
    }

    /**
     * Each one-byte gray value becomes an RGBA pixel with equal red, green and blue and full
     * alpha; for example, 0x80 becomes 80 80 80 FF. This matches the byte layout that
     * copyPixelsFromBuffer expects for ARGB_8888, and the buffer length equals the bitmap's width
     * times height times 4.
     */
    private Bitmap toGrayscale(byte[] mImageBuffer) {
        byte[] Bits = new byte[mImageBuffer.length * 4];
        for (int i = 0; i < mImageBuffer.length; i++) {
            Bits[i * 4] = Bits[i * 4 + 1] = Bits[i * 4 + 2] = mImageBuffer[i];
            Bits[i * 4 + 3] = -1;// 0xff, that's the alpha.
        }

        Bitmap bmpGrayscale = Bitmap.createBitmap(mImageWidth, mImageHeight, Bitmap.Config.ARGB_8888);
        bmpGrayscale.copyPixelsFromBuffer(ByteBuffer.wrap(Bits));
        return bmpGrayscale;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first to avoid duplicate items. Delete is shown only when the finger
        // has template data.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.capture_menu, menu);
        MenuItem item = menu.findItem(R.id.delete);
        if (fingerPrintTemp.getData() != null) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                // Does nothing when the uuid is empty. Otherwise it deletes the stored record for
                // that uuid, resets the template, data, set flag and quality, and saves the
                // cleared finger. The screen stays open, so a new capture can follow.
                if (!TextUtils.isEmpty(fingerPrintTemp.getUuid())) {
                    int resp = mAppViewModel.deleteFinger(fingerPrintTemp.getUuid());
                    Log.d(TAG, "DELETED RECORD VALUE ; " + resp);
                    fingerPrintTemp.setTemplate("");
                    fingerPrintTemp.setData(null);
                    fingerPrintTemp.setSet(0);
                    fingerPrintTemp.setQuality(0);
                    mPlaceholder.setImageResource(fingerPrintTemp.getPlaceholder());
                    String validation_message = String.format(getString(R.string.removed_finger_msg), fingerPrintTemp.getFinger_name());
                    MessageBox.showToast(getActivity(), validation_message);

                    mAppViewModel.addTempFinger(fingerPrintTemp);
                }
                break;
            case R.id.skip:
                skipDialog();
                break;
        }
        // Both handled items still fall through to the superclass call, so its return value is
        // what the menu receives.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks the finger as skipped with the given reason. It sets the set flag to 1, clears the
     * uuid, data and template, and changes the placeholder to the rejected image before saving and
     * leaving the screen.
     */
    private void skip(String skip_reason) {
        fingerPrintTemp.setPlaceholder(fingerPrintTemp.getPlaceholder_rejected());
        fingerPrintTemp.setData(null);
        fingerPrintTemp.setTemplate("");
        fingerPrintTemp.setSkip(true);
        fingerPrintTemp.setSet(1);
        fingerPrintTemp.setUuid("");
        fingerPrintTemp.setQuality(0);
        fingerPrintTemp.setSkip_reason(skip_reason);

        mAppViewModel.addTempFinger(fingerPrintTemp);
        getActivity().getSupportFragmentManager().popBackStack();
    }


    /**
     * Lists three fixed reasons. A choice whose value equals "Other" opens a text input; any other
     * choice passes its value straight to skip.
     */
    private void skipDialog() {
        List<Option> options = new ArrayList<>();
        Option option1 = new Option("reason1", getString(R.string.finger_missing));
        options.add(option1);
        Option option2 = new Option("reason2", getString(R.string.finger_print_wear_off));
        options.add(option2);
        Option option3 = new Option("reason3", getString(R.string.other));
        options.add(option3);

        SkipReasonAdapter simpleAdapter = new SkipReasonAdapter(getActivity());
        simpleAdapter.addItems(options);

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle(getString(R.string.reason_for_skipping))
                .setAdapter(simpleAdapter, (dialog, which) -> {
                    Option option = (Option) simpleAdapter.getItem(which);
                    Log.d(TAG, "Option Selected :" + option.getValue());
                    if (TextUtils.equals("Other", option.getValue())) {
                        skipDialogInput();
                    } else {
                        skip(option.getValue());
                    }
                });

        builderSingle.show();
    }


    /**
     * OK refuses text that is blank after trimming and keeps the dialog open with a snackbar.
     * Otherwise the text is passed to skip untrimmed and the dialog is dismissed.
     */
    private void skipDialogInput() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.skip_layout, null);
        TextInputEditText other_reason = view.findViewById(R.id.other_reason);
        Button ok = view.findViewById(R.id.ok);

        builder.setView(view);
        Dialog dialog = builder.create();
        ok.setOnClickListener(view1 -> {
            if (TextUtils.isEmpty(other_reason.getText().toString().trim())) {
                MessageBox.showSnackBar(view, getString(R.string.other_reason));
            } else {
                skip(other_reason.getText().toString());
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
