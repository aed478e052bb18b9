/*
 * Encrypts or decrypts bytes with a block cipher behind a random check header. initEncryption or
 * initDecryption must run first: each sets the direction, derives blockSize and rekeys the cipher
 * with an IV cut from the encrypted header. encryptInto and decryptInto handle a whole payload at
 * once through pendingOutput. transformInput, flushBlocks and finishStream stream the data,
 * holding partial blocks in pendingInput and processed bytes in outputBuffer.
 */
package CalneTia;

/**
 * Prepends a header of blockSize + 2 bytes to the data and chains the cipher from that header. The
 * transform steps call decrypt when decrypting is true and encrypt when it is false.
 */
public class EncryptedStream extends ProcessingStream
{
  /**
   * Keyed first with a zero IV for the header, then re-created so the body continues from the
   * header ciphertext.
   */
  private BlockCipher cipher;
  private int blockSize;
  private ByteArrayBuffer headerBuffer = new ByteArrayBuffer();

  /**
   * Untransformed input; after a non-final pass only a tail shorter than one block remains.
   */
  private ByteArrayBuffer pendingInput = new ByteArrayBuffer();
  /**
   * One-shot result: the encrypted header followed by encryptInto's ciphertext.
   */
  private ByteArrayBuffer pendingOutput = new ByteArrayBuffer();
  private boolean decrypting;

  public EncryptedStream()
  {
    setStreamType(9);
  }

  @Override
  public int getPaddingSize() {
    return 0;
  }

  /**
   * If getKeyBits yields 128, blockSize is 16 and up to 32 bytes are read, of which at least 18
   * must exist; decrypted bytes 15 and 14 must equal bytes 17 and 16. Both errors below are caught
   * here and rewrapped with code 130, keeping them as the cause.
   */
  public void initDecryption(byte[] key, int blockLen, int keyLen) throws EngineException {
    try {
      decrypting = true;
      blockSize = (CryptoUtil.getKeyBits(keyLen) / 8);
      cipher = CryptoUtil.createCipher(keyLen, key, new byte[blockSize], true, 4, 1);
      int minCount = blockSize + 2;
      int readCount = blockSize * 2;
      byte[] pendingData = new byte[readCount];

      int avail = 0;
      if (hasInputStream())
        avail = CryptoUtil.min(readCount, readInput(pendingData, readCount));
      else {
        avail = CryptoUtil.min(readCount, getDataLength());
        CryptoUtil.copyBytes(getData(), 0, pendingData, 0, avail);
      }

      if (avail < minCount) {
        throw new EngineException(130, "Not enough data.");
      }

      // The header repeats its last two bytes; a mismatch after decryption means a wrong key
      ByteArrayBuffer tempBuffer = new ByteArrayBuffer();
      tempBuffer.setBytes(cipher.decrypt(pendingData, 0, avail, false));
      if ((tempBuffer.byteAt(minCount - 3) != tempBuffer.byteAt(minCount - 1)) || 
        (tempBuffer.byteAt(minCount - 4) != tempBuffer.byteAt(minCount - 2))) {
        throw new EngineException(130, "The key is invalid.");
      }

      // The body IV comes from the still-encrypted header at offset 2, as in initEncryption.
      cipher = CryptoUtil.createCipher(keyLen, key, ByteArrays.slice(pendingData, 2, blockSize), true, 4, 1);
      // Only the bytes read past the header stay; for a stream they move to pendingInput so
      // transformInput handles them first.
      headerBuffer.load(pendingData, avail);
      headerBuffer.discard(minCount);

      if (hasInputStream()) {
        pendingInput.append(headerBuffer);
        headerBuffer.clear();
      }
    } catch (Exception e) {
      throw new EngineException(e, 130, CryptoUtil.getErrorMessage(130));
    }
  }

  public void decryptInto(byte[] key, int blockLen, int keyLen, ByteArrayBuffer target) throws EngineException {
    try {
      initDecryption(key, blockLen, keyLen);
      // Works on the in-memory data, skipping the blockSize + 2 header bytes.
      target.setBytes(cipher.decrypt(getData(), blockSize + 2, getDataLength() - blockSize - 2, true));
    } catch (Exception e) {
      throw new EngineException(e, 130, CryptoUtil.getErrorMessage(130));
    }
  }

  public void initEncryption(byte[] key, int blockLen, int keyLen) {
    try {
      decrypting = false;
      blockSize = (CryptoUtil.getKeyBits(keyLen) / 8);

      ByteArrayBuffer rawBlocks = new ByteArrayBuffer();
      CryptoUtil.fillRandom(rawBlocks, blockSize + 2);
      // The last two bytes copy the two before them, the pattern initDecryption checks.
      rawBlocks.setByteAt(rawBlocks.length() - 1, rawBlocks.byteAt(rawBlocks.length() - 3));
      rawBlocks.setByteAt(rawBlocks.length() - 2, rawBlocks.byteAt(rawBlocks.length() - 4));

      headerBuffer.append(rawBlocks);
      cipher = CryptoUtil.createCipher(keyLen, key, new byte[blockSize], false, 4, 1);
      pendingOutput.setBytes(cipher.encrypt(headerBuffer.getBytes(), 0, headerBuffer.length(), true));

      cipher = CryptoUtil.createCipher(keyLen, key, ByteArrays.slice(pendingOutput.getBytes(), 2, blockSize), false, 4, 1);
    } catch (Exception e) {
      throw new EngineException(e, 130, CryptoUtil.getErrorMessage(130));
    }
  }

  public void encryptInto(byte[] key, int blockLen, int keyLen, byte[] source, int count) {
    try {
      initEncryption(key, blockLen, keyLen);
      pendingOutput.appendArray(cipher.encrypt(source, 0, count, true));
    } catch (Exception e) {
      throw new EngineException(e, 130, CryptoUtil.getErrorMessage(130));
    }
  }

  @Override
  protected void transformInput() throws EngineException {
    int pendingLen = 0;
    outputLength = 0;
    int ioLen = 131072;
    processed = 0;

    byte[] temp = new byte[ioLen];

    // Input is finished when nothing was pending before the read or the input length is zero.
    boolean finished = !hasMoreInput();
    ioLen = readInput(temp, temp.length);

    if ((!finished) && (getInputLength() == 0)) {
      finished = true;
    }

    if (ioLen > 0) {
      pendingInput.appendBytes(temp, ioLen);
    }

    if (pendingInput.length() > 0) {
      try {
        pendingLen = pendingInput.length();
        // Rounds down to whole blocks: 40 bytes with a 16-byte block give 32, leaving 8 for later.
        pendingLen = pendingLen / blockSize * blockSize;

        ByteArrayBuffer tempBuffer = new ByteArrayBuffer();
        // On the last input everything left, partial block included, goes through with the final
        // flag.
        if ((finished) && (pendingLen + outputLength < 131072)) {
          if (decrypting) {
            tempBuffer
              .setBytes(cipher.decrypt(pendingInput.getBytes(), 0, pendingInput.length(), true));
          } else {
            tempBuffer
              .setBytes(cipher.encrypt(pendingInput.getBytes(), 0, pendingInput.length(), true));
          }
          pendingInput.clear();

          CryptoUtil.copyBytes(tempBuffer.getBytes(), 0, outputBuffer, outputLength, 
            tempBuffer.length());
          outputLength += tempBuffer.length();
        } else {
          // Otherwise only whole blocks go through without the final flag.
          if (decrypting) {
            tempBuffer.setBytes(cipher.decrypt(pendingInput.getBytes(), 0, pendingLen, 
              false));
          } else {
            tempBuffer.setBytes(cipher.encrypt(pendingInput.getBytes(), 0, pendingLen, 
              false));
          }
          pendingInput.discard(pendingLen);

          CryptoUtil.copyBytes(tempBuffer.getBytes(), 0, outputBuffer, outputLength, 
            tempBuffer.length());
          outputLength += pendingLen;
        }
      } catch (Exception e) {
        throw new EngineException(e, 130, CryptoUtil.getErrorMessage(130));
      }
    }
  }

  @Override
  protected void flushBlocks()
    throws EngineException
  {
    if (headerBuffer.length() > 0) {
      headerBuffer.clear();
    }
    // Writes whole blocks only and shifts the remainder to the front, e.g. 40 bytes with 16-byte
    // blocks writes 32 and keeps 8.
    int ioLen = outputLength / blockSize * blockSize;
    if (ioLen > 0) {
      writeOutput(outputBuffer, ioLen);
    }

    outputLength -= ioLen;
    CryptoUtil.copyBytes(outputBuffer, ioLen, outputBuffer, 0, outputLength);
  }

  @Override
  protected void finishStream() throws EngineException {
    // The remaining partial block, already processed by transformInput, is written as it is.
    writeOutput(outputBuffer, outputLength);
  }

  @Override
  protected void readOutput(ByteArrayBuffer appBuf) throws EngineException {
    // Error 113 when there is neither an output stream nor a one-shot result.
    if ((!hasOutputStream()) && (pendingOutput.length() <= 0)) {
      throw new EngineException(113, CryptoUtil.getErrorMessage(113));
    }

    // pendingOutput is not cleared, so repeated calls return the same bytes until clearOutput
    // runs.
    appBuf.appendBytes(pendingOutput.getBytes(), pendingOutput.length());
  }

  @Override
  protected void clearOutput() throws EngineException {
    pendingOutput.clear();
    setOutput(pendingOutput, -1);
  }

  @Override
  public String toString() {
    // Called for its effect on the shared description buffer, which is filled before the
    // encrypted-data part is added.
    super.toString();

    description.append("\r\n\tEncrypted Data: ");
    if ((hasInputStream()) || (hasOutputStream())) {
      description.append("[Dynamic Data]");
      if (hasInputStream()) {
        description.append(", len = ");
        description.appendNumber(getInputLength());
      }
    } else {
      CryptoUtil.appendHex(getData(), getDataLength(), description);
    }

    return description.getText();
  }
}
