/*
 * Holds the five text values for a biometric prompt, built through the nested Builder, which
 * starts the title, negative button text and authentication-failed text from built-in defaults and
 * leaves subtitle and description null unless set. Each setter validates its text before storing
 * it, and create copies the builder's current values into final fields. Later setter calls on the
 * same builder therefore do not change instances already created.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor;

import com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated.InputValidator;

@SuppressWarnings("unused")
public class BiometricSensorSDKParams {
	private final String title;
	private final String subtitle;
	private final String description;
	private final String negativeButtonText;
	private final String authenticationFailedText;

	private BiometricSensorSDKParams(Builder builder) {
		title = builder.title;
		subtitle = builder.subtitle;
		description = builder.description;
		negativeButtonText = builder.negativeButtonText;
		authenticationFailedText = builder.authenticationFailedText;
	}

	public static final class Builder {
		// Default attributes
		private static final String defaultTitle = buildDefaultTitle();
		private static final String defaultNegativeButtonText = buildDefaultNegativeButtonText();
		private static final String defaultAuthenticationFailedText = buildDefaultAuthenticationFailedText();

		private static String buildDefaultTitle() {
			StringBuilder warning = new StringBuilder();
			int k2 = 0x3f;
			int[] data2 = { 111, 82, 88, 91, 72, 85, 13, 24, 66, 67, 80, 20, 186, 67, 188, 190, 15, 72, 68, 190, 68, 69, 183, 184, 181, 189, 183, 176, 3, 175, 190, 191, 177, 176, 184, 170, 123, 166, 170, 120, 182, 161, 161, 172, 174, 164, 157, 167, 172, 173, 153, 167, 93 };
			// Each element becomes exactly one appended char, so the result has as many characters
			// as the array has elements.
			for (int i2 = 0; i2 < data2.length; i2++) {
				char l2 = (char) (data2[i2] ^ k2);
				// Addition binds tighter than &, so the whole sum, including the
				// position-dependent offset, is masked to 8 bits.
				l2 = (char) (l2 + 43 - i2 & 0xFF);
				l2 = (char) (l2 + 213 & 0xFF);
				warning.append(l2);
			}
			return warning.toString();
		}

		private static String buildDefaultNegativeButtonText() {
			StringBuilder warning = new StringBuilder();
			int k = 0xf1;
			int[] data = { 152, 118, 125, 120, 114, 123 };
			for (int i = 0; i < data.length; i++) {
				char c = (char) (data[i] ^ k);
				// The mask keeps each char in the range 0 to 255 before the second XOR.
				c = (char) (c + 46 & 0xFF);
				c = (char) (c ^ 0xa2 ^ 0x76);
				warning.append(c);
			}
			return warning.toString();
		}

		private static String buildDefaultAuthenticationFailedText() {
			StringBuilder warning = new StringBuilder();
			int k1 = 162;
			int[] data1 = { 222, 82, 85, 73, 66, 75, 85, 70, 68, 62, 85, 70, 80, 75, 1, 67, 62, 70, 77, 66, 69, 11 };
			for (int i1 = 0; i1 < data1.length; i1++) {
				// Subtraction binds tighter than ^, so 154 is taken off the element before the XOR
				// with the key.
				char c1 = (char) (data1[i1] - 154 ^ k1);
				c1 = (char) (c1 - 165 & 0xFF);
				warning.append(c1);
			}
			return warning.toString();
		}

		// Attributes
		private String title = defaultTitle;
		/**
		 * Subtitle and description have no default, so their getters return null unless a setter
		 * was called.
		 */
		private String subtitle;
		private String description;
		private String negativeButtonText = defaultNegativeButtonText;
		private String authenticationFailedText = defaultAuthenticationFailedText;

		/**
		 * All five setters report the same error code, -5210, so the code alone does not tell
		 * which field was rejected.
		 */
		private void validateText(String text) throws BiometricSensorSDKException {
			InputValidator.validate(text, -5210);
		}

		public Builder setTitle(String title) throws BiometricSensorSDKException {
			validateText(title);
			// The assignment follows validation, so if validation throws, the builder keeps its
			// previous value.
			this.title = title;
			return this;
		}

		public Builder setSubtitle(String subtitle) throws BiometricSensorSDKException {
			validateText(subtitle);
			this.subtitle = subtitle;
			return this;
		}

		public Builder setDescription(String description) throws BiometricSensorSDKException {
			validateText(description);
			this.description = description;
			return this;
		}

		public Builder setNegativeButtonText(String negativeButtonText) throws BiometricSensorSDKException {
			validateText(negativeButtonText);
			this.negativeButtonText = negativeButtonText;
			return this;
		}

		public Builder setAuthenticationFailedText(String authenticationFailedText) throws BiometricSensorSDKException {
			validateText(authenticationFailedText);
			this.authenticationFailedText = authenticationFailedText;
			return this;
		}

		/**
		 * No checks happen here; every value was either a default or passed validation in its
		 * setter.
		 */
		public BiometricSensorSDKParams create() {
			return new BiometricSensorSDKParams(this);
		}
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getDescription() {
		return description;
	}

	public String getNegativeButtonText() {
		return negativeButtonText;
	}

	public String getAuthenticationFailedText() {
		return authenticationFailedText;
	}
}
