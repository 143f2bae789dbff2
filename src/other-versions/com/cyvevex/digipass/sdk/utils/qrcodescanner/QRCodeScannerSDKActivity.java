package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.ScannerCallback;
import com.cyvevex.digipass.sdk.utils.qrcodescanner.obfuscated.ScannerOverlay;

/**
 * Provides an {@code Activity} which can be used for QR and Cronto code scanning.
 */
public class QRCodeScannerSDKActivity extends Activity implements ScannerCallback
{
	private static boolean libraryLoaded;

	/**
	 * The load result is only recorded here. onCreate turns a failed load into error -4504 before
	 * any scanner is built.
	 */
	static
	{
		try
		{
			System.loadLibrary ( "QRCronto" );
			libraryLoaded = true;
		}
		catch ( final UnsatisfiedLinkError ignored )
		{
			libraryLoaded = false;
		}
	}

	private FrameLayout container;

	private ScannerView scanner;
	private ScannerOverlay overlay;

	private boolean vibrateOnScan;

	/**
	 * Returns a value indicating whether the application requests the {@code android.permission.CAMERA} permission.
	 *
	 * @return {@code true} if the application requests the {@code android.permission.CAMERA} permission, {@code false} otherwise.
	 * @throws PackageManager.NameNotFoundException Exception thrown by {@code PackageManager} when trying to retrieve the package info.
	 */
	private boolean hasCameraPermission () throws PackageManager.NameNotFoundException
	{
		final PackageInfo packageInfo = this.getPackageManager ().getPackageInfo (
			this.getPackageName (), PackageManager.GET_PERMISSIONS
		);

		final String[] requestedPermissions = packageInfo.requestedPermissions;
		if ( requestedPermissions != null )
		{
			for ( final String permission : requestedPermissions )
			{
				if ( permission.equals ( "android.permission.CAMERA" ) )
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns a value indicating whether the device has a back facing camera with full or level 3 {@code Camera2} support.
	 *
	 * @return {@code true} if such a back facing camera is found, {@code false} else.
	 */
	private boolean hasBackCamera ()
	{
		final CameraManager cameraManager = (CameraManager) this.getSystemService ( Context.CAMERA_SERVICE );
		try
		{
			// The first back camera with FULL or LEVEL_3 support wins. Any camera that reports no
			// lens or no level ends the search with false, even if a later camera would qualify.
			for ( final String cameraId : cameraManager.getCameraIdList () )
			{
				final CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics ( cameraId );

				final Integer level = cameraCharacteristics.get ( CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL );
				final Integer lens = cameraCharacteristics.get ( CameraCharacteristics.LENS_FACING );

				if ( lens != null && level != null )
				{
					if ( lens == CameraCharacteristics.LENS_FACING_BACK )
					{
						if ( level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL )
						{
							return true;
						}

						// LEVEL_3 only exists from API N, so the comparison is guarded.
						if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
						{
							if ( level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 )
							{
								return true;
							}
						}
					}
				}
				else
				{
					return false;
				}
			}
		}
		catch ( final CameraAccessException e )
		{
			return false;
		}
		return false;
	}

	/**
	 * Finishes scanning process and stops scanner.
	 */
	private void finishScanning ()
	{
		// The scanner is stopped before finishing. The null check makes repeated calls from
		// onPause, back or error paths harmless.
		if ( this.scanner != null )
		{
			this.scanner.stop ();
			this.scanner = null;
		}

		this.finish ();
	}

	/**
	 * Checks the camera and library requirements and sets up the container layout.
	 */
	@Override
	public void onCreate ( final Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );
		try
		{
			// The runtime grant is only checked for apps targeting API 23 or higher.
			// hasCameraPermission below separately requires the permission to be declared in the
			// manifest.
			if ( this.getPackageManager ().getApplicationInfo ( this.getPackageName (), 0 ).targetSdkVersion >= 23 )
			{
				if ( this.checkSelfPermission ( "android.permission.CAMERA" ) != PackageManager.PERMISSION_GRANTED )
				{
					throw new QRCodeScannerSDKException ( -4503 );
				}
			}

			if ( !this.getPackageManager ().hasSystemFeature ( PackageManager.FEATURE_CAMERA ) )
			{
				throw new QRCodeScannerSDKException ( -4502 );
			}

			if ( !this.hasCameraPermission () )
			{
				throw new QRCodeScannerSDKException ( -4503 );
			}

			if ( !QRCodeScannerSDKActivity.libraryLoaded )
			{
				throw new QRCodeScannerSDKException ( -4504 );
			}

			this.getWindow ().addFlags ( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

			this.container = new FrameLayout ( this );

			this.setContentView ( this.container );
		}
		catch ( final Exception e )
		{
			// Any setup failure ends the activity with RESULT_ERROR via onExceptionThrown.
			this.onExceptionThrown ( e );
		}
	}

	/**
	 * Creates the scanner view and the optional overlay from the intent extras.
	 */
	@Override
	protected void onResume ()
	{
		super.onResume ();
		try
		{
			// With no extras, only QR codes are scanned, the device vibrates, and no overlay is
			// shown.
			final int codeType = this.getIntent ().getIntExtra ( QRCodeScannerSDKConstants.EXTRA_CODE_TYPE, 1 );
			this.vibrateOnScan = this.getIntent ().getBooleanExtra ( QRCodeScannerSDKConstants.EXTRA_VIBRATE, true );

			// A new scanner is built on every resume because onPause stops it and clears the
			// field. LegacyCameraScanner is used when no back camera with FULL or LEVEL_3 support
			// is found.
			this.scanner =
				this.hasBackCamera () ?
					new Camera2Scanner ( this ) :
					new LegacyCameraScanner ( this );
			this.scanner.setImageScannerCallback ( this );
			this.scanner.setCodeType ( codeType );

			// Removes the scanner and overlay left from a previous resume so views do not pile up.
			this.container.removeAllViews ();

			this.container.addView ( this.scanner );

			if ( this.getIntent ().getBooleanExtra ( QRCodeScannerSDKConstants.EXTRA_SCANNER_OVERLAY, false ) )
			{
				// Default overlay colour is ARGB semi-transparent black.
				final int overlayColor = this.getIntent ().getIntExtra ( QRCodeScannerSDKConstants.EXTRA_SCANNER_OVERLAY_COLOR, 0x99000000 );
				this.overlay = new ScannerOverlay ( this, overlayColor );
				this.container.addView ( this.overlay );
			}
		}
		catch ( final Exception e )
		{
			this.onExceptionThrown ( e );
		}
	}

	/**
	 * Stops the scanner.
	 */
	@Override
	protected void onPause ()
	{
		super.onPause ();
		try
		{
			if ( this.scanner != null )
			{
				this.scanner.stop ();
				this.scanner = null;
			}
		}
		catch ( final Exception e )
		{
			this.onExceptionThrown ( e );
		}
	}

	/**
	 * Cancels the scan on back and swallows the focus and camera keys.
	 */
	@Override
	public boolean onKeyDown ( final int keyCode, final KeyEvent event )
	{
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			try
			{
				this.setResult ( RESULT_CANCELED );

				this.finishScanning ();

				return true;
			}
			catch ( final Exception e )
			{
				this.onExceptionThrown ( e );
			}
		}
		else if ( keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA )
		{
			// Returning true consumes the focus and camera keys so no other handler receives them.
			return true;
		}

		return super.onKeyDown ( keyCode, event );
	}

	/**
	 * {@link ScannerCallback} implementation.
	 */
	@Override
	public void onScannedImage ( final String data, final int codeType )
	{

		try
		{
			if ( this.vibrateOnScan )
			{
				( (Vibrator) this.getSystemService ( VIBRATOR_SERVICE ) ).vibrate ( 100 );
			}

			final Intent resultIntent = new Intent ();
			resultIntent.putExtra ( QRCodeScannerSDKConstants.OUTPUT_RESULT, data );
			resultIntent.putExtra ( QRCodeScannerSDKConstants.OUTPUT_CODE_TYPE, codeType );

			// The decoded text and its code type are only returned together with RESULT_OK.
			this.setResult ( Activity.RESULT_OK, resultIntent );

			this.finishScanning ();
		}
		catch ( final Exception e )
		{
			this.onExceptionThrown ( e );
		}
	}

	/**
	 * {@link ScannerCallback} implementation.
	 */
	@Override
	public void onExceptionThrown ( final Throwable throwable )
	{
		final QRCodeScannerSDKException scannerException;
		if ( throwable instanceof QRCodeScannerSDKException )
		{
			scannerException = (QRCodeScannerSDKException) throwable;
		}
		else
		{
			// Non-SDK throwables are wrapped with code -4500, so the caller always receives a
			// QRCodeScannerSDKException.
			scannerException = new QRCodeScannerSDKException ( -4500, throwable );
		}

		final Intent resultIntent = new Intent ();
		// Stored as a Serializable extra, which Throwable already is.
		resultIntent.putExtra ( QRCodeScannerSDKConstants.OUTPUT_EXCEPTION, scannerException );

		// RESULT_ERROR (2) is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can
		// tell the three outcomes apart.
		this.setResult ( QRCodeScannerSDKConstants.RESULT_ERROR, resultIntent );

		this.finishScanning ();
	}

	/**
	 * Returns a value indicating whether the overlay is enabled.
	 *
	 * @return {@code true} if the overlay is visible,
	 * {@code false} else
	 */
	public boolean isOverlayEnabled ()
	{
		return this.overlay != null;
	}
}
