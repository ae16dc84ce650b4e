package com.jalvatra.geoopmobee.signup.ui.mfa.ui.email;

/**
 * Interface that contains the contracts to associate the Email view with the Presenter
 */

public interface MFAEmailContract {
    /**
     * Interface that contains the definitions about from the presenter
     *
     */
    interface MFAEmailContractPresenterContract {
        /**
         * Method that clears the pending subscriptions
         *
         */
        void clear();
        /**
         * Method that starts the presenter
         *
         */
        void start();
        /**
         * Method that validate the email that the user set
         *
         * @param email Param that have the string with the email
         */
        void validateEmail(String email);
    }

    /**
     * Interface that contains the definitions about from the view
     *
     */
    interface MFAEmailViewContract {
        /**
         * Method that hides the loading dialog
         *
         */
        void hideLoading();
        /**
         * Method that shows a loading dialog with a message
         *
         */
        void showLoading();
        /**
         * Method that shows a text message in the view and container
         *
         * @param message Param that have the string with the message
         */
        void showMessage(String message);
        /**
         * Method that is called when the email has been validated
         *
         */
        void successValidateEmail();
        /**
         * Method that is called when the email validation failed
         *
         */
        void failedValidateEmail();
    }
}
