/*
 * A Serializable value that holds one Bluetooth device's address, name and paired state.
 * MyBluetoothHelper fills and merges these by address.
 */
package com.zalmerio.hardware.bluetooth;

import java.io.Serializable;

public class BluetoothDeviceModel implements Serializable
{  
  /**
   * A fixed serialVersionUID keeps serialized instances readable while the field layout stays
   * compatible.
   */
  private static final long serialVersionUID = 5855592375351370690L;
  
  
  private String devAddr;
  private String devName;
  /**
   * True for devices taken from the bonded set.
   */
  private boolean beMatched;
  
  public String getDevAddr() 
  {
    return devAddr;
  }
  public String getDevName()
  {
    return devName;
  }
  public boolean isBeMatched() 
  {
    return beMatched;
  }
  public void setBeMatched(boolean beMatched) 
  {
    this.beMatched = beMatched;
  }
  public void setDevAddr(String devAddr) 
  {
    this.devAddr = devAddr;
  }
  public void setDevName(String devName) 
  {
    this.devName = devName;
  }  
}
