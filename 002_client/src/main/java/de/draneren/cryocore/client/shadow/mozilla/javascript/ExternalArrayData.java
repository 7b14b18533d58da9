package de.draneren.cryocore.client.shadow.mozilla.javascript;

/**
 * External array data of arbitrary length with random access.
 */
public interface ExternalArrayData {

  /**
   *  Get the element of the array at the given index.
   *  @param index the zero-based index of the array
   *  @return the value
   */
  Object getArrayElement(int index);


  /**
   *  Set the element of the array at the given index.
   *  @param index the zero-based index of the array
   *  @param value the value
   */
  void setArrayElement(int index, Object value);


  /**
   * @return length of the array
   */
  int getArrayLength();
}
