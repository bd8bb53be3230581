/*
 * Defines the checked exception hierarchy for license-manager failures, each carrying a
 * FailureType that pairs a name with a numeric code. Most public constructors fix the FailureType.
 * Two exceptions are WRLicenseManagerLicenseCheckResultFailure, which takes the type from the
 * caller, and the Throwable form of WRLicenseManagerUnexpectedError, which adopts a wrapped
 * license exception's type. FailureType.fromCode turns numeric codes into constants, and
 * getMessage appends type and code to every message. Two unchecked exceptions with package-private
 * constructors sit alongside.
 */
package com.obdator.engine.common;

public final class LmExceptions {

	public static class WRLicenseManagerException extends Exception {
		/**
		 * Several constants share code -1, so the code alone cannot tell them apart, while the
		 * positive codes are all distinct.
		 */
		public enum FailureType {
			Authentication(-1),
			LoginFailed(-1),

			NetworkError(-1),
			NetworkNotConnected(-1),
			InvalidParameters(-1),

			InvalidKeycode(1),
			DbNotAvailable(2),
			DisabledKeycode(3),

			ActivationFailedOem(5),
			ActivationFailed(6),
			ActivationFailedConsumer(7),
			ActivationFailedFraud(8),

			NoCapabilities(20),

			LicenseError(99), // Generic license error

			// LM Webroot Server codes
			WInvalidEmailAddress(151),
			WInvalidKeycode(152),
			WKeycodeExpired(153),
			WNotCompleteKeycode(154),
			WNoAccountExists(155),
			WAccountHasNotBeenConfirmed(156),
			WAccountHasBeenCancelled(157),
			WNeedToAssociateAccountToKeycode(158),
			WUserAcctNotAssociatedWThisKeycodeAccount(159),
			WUserDoesNotHaveMobileAccessSetup(160),
			WPasswordInvalid(161),

			WGenericError(199),
			
			
			UnexpectedError(-1),
			
			
			;

			private final int m_code; 
			private FailureType(int code) {
				m_code = code;
			}
			public int getCode() {
				return m_code;
			}
			/**
			 * Positive codes are matched against the declared values. An unmatched positive code
			 * below 100 gives LicenseError, and one from 100 to 199 gives WGenericError; for
			 * example, 4 yields LicenseError and 170 yields WGenericError. Zero, negatives and
			 * codes of 200 or more give UnexpectedError, so fromCode(-1) never returns
			 * Authentication or any other -1 constant.
			 */
			public static FailureType fromCode(int code) {
				if (code > 0) {
					for (FailureType ft : FailureType.values()) {
						if (ft.m_code == code) { return ft; }
					}
					
					if (code < 100) { return LicenseError; }
					if (code < 200) { return WGenericError; }
				}
				return UnexpectedError;
			}
		}

		/**
		 * Protected and not final so WRLicenseManagerUnexpectedError can overwrite it after the
		 * super constructor has run.
		 */
		protected FailureType m_subtype;

		/**
		 * Private constructors limit subclassing to classes nested in LmExceptions; with a
		 * non-null cause, Exception's message becomes the cause's toString().
		 */
		private WRLicenseManagerException(Throwable tr, FailureType subtype) {
			super(tr);
			m_subtype = subtype;
		}

		private WRLicenseManagerException(String message, FailureType subtype) {
			super(message);
			m_subtype = subtype;
		}

		public FailureType getFailureType() {
			return m_subtype;
		}

		private String subtypeMsg() {
			return String.format(" [FailureType=%s(%s)]", m_subtype, m_subtype.m_code);
		}
		
		/**
		 * Appends the subtype name and code, for example " [FailureType=InvalidKeycode(1)]"; a
		 * null base message appears as the text null in front of it.
		 */
		@Override
		public String getMessage() {
			return super.getMessage() + subtypeMsg();
		}
		
		@Override
		public String getLocalizedMessage() {
			return super.getLocalizedMessage() + subtypeMsg();
		}
	}

	public static final class WRLicenseManagerUnexpectedError extends
			WRLicenseManagerException {
		public WRLicenseManagerUnexpectedError(Throwable tr) {
			super(tr, FailureType.UnexpectedError);
			// When wrapping another license exception, takes over that exception's failure type
			// instead of UnexpectedError, so getFailureType reports the inner failure.
			if (tr instanceof WRLicenseManagerException) {
				m_subtype = ((WRLicenseManagerException)tr).m_subtype;
			}
		}

		public WRLicenseManagerUnexpectedError(String message) {
			super(message, FailureType.UnexpectedError);
		}
	}

	public static class WRLicenseManagerNetworkError extends
			WRLicenseManagerException {
		/**
		 * Lets WRLicenseManagerNetworkNotConnected supply its own subtype, so a catch of this type
		 * also catches not-connected failures.
		 */
		private WRLicenseManagerNetworkError(Throwable tr, FailureType subtype) {
			super(tr, subtype);
		}

		public WRLicenseManagerNetworkError(Throwable tr) {
			super(tr, FailureType.NetworkError);
		}

		public WRLicenseManagerNetworkError(String message) {
			super(message, FailureType.NetworkError);
		}
	}

	public static final class WRLicenseManagerNetworkNotConnected extends
			WRLicenseManagerNetworkError {
		public WRLicenseManagerNetworkNotConnected(Throwable tr) {
			super(tr, FailureType.NetworkNotConnected);
		}
	}

	public static final class WRLicenseManagerInvalidParameters extends
			WRLicenseManagerException {
		public WRLicenseManagerInvalidParameters(String message) {
			super(message, FailureType.InvalidParameters);
		}
	}

	public static final class WRLicenseManagerInvalidKeycode extends
			WRLicenseManagerLicenseCheckFailure {
		public WRLicenseManagerInvalidKeycode(Throwable tr) {
			super(tr, FailureType.InvalidKeycode);
		}

		public WRLicenseManagerInvalidKeycode(String message) {
			super(message, FailureType.InvalidKeycode);
		}
	}

	public static final class WRLicenseManagerDisabledKeycode extends
			WRLicenseManagerLicenseCheckFailure {
		public WRLicenseManagerDisabledKeycode(String message) {
			super(message, FailureType.DisabledKeycode);
		}
	}

	/**
	 * Common parent of the keycode, authentication and result failures, so one catch clause
	 * handles every license-check failure.
	 */
	public static class WRLicenseManagerLicenseCheckFailure extends
			WRLicenseManagerException {
		private WRLicenseManagerLicenseCheckFailure(Throwable tr, FailureType subtype) {
			super(tr, subtype);
		}

		private WRLicenseManagerLicenseCheckFailure(String message, FailureType subtype) {
			super(message, subtype);
		}
	}

	public static final class WRLicenseManagerLicenseCheckAuthFailure extends
			WRLicenseManagerLicenseCheckFailure {
		public WRLicenseManagerLicenseCheckAuthFailure(Throwable tr) {
			super(tr, FailureType.Authentication);
		}
	}

	public static final class WRLicenseManagerLicenseCheckResultFailure extends
			WRLicenseManagerLicenseCheckFailure {
		/**
		 * The only license-check failure whose subtype is chosen by the caller rather than fixed
		 * by the class.
		 */
		public WRLicenseManagerLicenseCheckResultFailure(String message, FailureType subtype) {
			super(message, subtype);
		}
	}

	public static final class WRLicenseManagerLoginFailed extends
			WRLicenseManagerException {
		public WRLicenseManagerLoginFailed(Throwable tr) {
			super(tr, FailureType.LoginFailed);
		}

		public WRLicenseManagerLoginFailed(String message) {
			super(message, FailureType.LoginFailed);
		}
	}

	/**
	 * Unchecked, so it need not be declared; the package-private constructor means only code in
	 * this package creates it.
	 */
	public static final class WRLicenseManagerEngineNotActivated extends
			RuntimeException {
		WRLicenseManagerEngineNotActivated(String message) {
			super(message);
		}
	}

	/**
	 * Same shape as WRLicenseManagerEngineNotActivated: unchecked and created only within this
	 * package.
	 */
	public static final class WRLicenseManagerKeycodeDisabled extends
			RuntimeException {
		WRLicenseManagerKeycodeDisabled(String message) {
			super(message);
		}
	}
}
