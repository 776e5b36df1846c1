// Stand-in for the SiTef client library's listener: the steps and the results of a transaction.
package br.com.softwareexpress.sitef.android;

public interface ICliSiTefListener {
    void onData(int currentStage, int command, int fieldId, int minLength, int maxLength, byte[] input);

    void onTransactionResult(int currentStage, int resultCode);
}
