/*
 * Lets a billing backend be told to open its store connection.
 */
package ru.pelraro.mrgservice.billing;

/*package*/ interface BillingStarter {

    public void startConnection();
}
