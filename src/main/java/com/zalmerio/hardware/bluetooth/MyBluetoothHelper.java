/*
 * Wraps the default BluetoothAdapter together with a list of BluetoothDeviceModel. init must run
 * first: it creates the list and asks for Bluetooth to be enabled. startScan then loads the bonded
 * devices into the list and starts discovery. addToDev merges each device by address and posts a
 * message with what = 2 to the given Handler after each change. addToDev is package-private, so
 * other classes in this package can feed devices in, and getDevList returns the live list itself.
 */
package com.zalmerio.hardware.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MyBluetoothHelper 
{  
  public void MyBluetoothAdapter()
  {
    
  }
  
  //蓝牙适配器对象  
  private BluetoothAdapter bluetooth;
  private List<BluetoothDeviceModel> deviceList;
  
  /*
   * 描述：初始化本地蓝牙
   * 返回值：true：初始化成功， false：初始化失败  
   */
  public boolean init(final Activity activity)
  {
    //初始化bluetooth
    bluetooth = BluetoothAdapter.getDefaultAdapter();     
    
    if(bluetooth != null)
    {
      // The list is created only when an adapter exists. startScan also needs a non-null adapter,
      // so the list is always present whenever scanning runs.
      deviceList = new ArrayList<BluetoothDeviceModel>();        
      
      //蓝牙是否已经开启
      if(!bluetooth.isEnabled())
      {
        //请求打开蓝牙服务 
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); 
        // Request code 1 comes back to the activity's onActivityResult. Next comes a 200-second
        // discoverable request, and enable() is called right after without waiting for the user's
        // answer.
        activity.startActivityForResult(intent, 1);          
        
        // 设置蓝牙可见性
        Intent in = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE); 
        in.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 200); 
        activity.startActivity(in);
        
        //打开蓝牙
        bluetooth.enable();         
      }
      // Returns true even when the adapter was off on entry, since enabling happens
      // asynchronously.
      return true;
    }
    else
    {
      // Without an adapter, a dialog shows with a cancel button whose handler does nothing, false
      // is returned and deviceList stays null.
      AlertDialog.Builder dialog = new AlertDialog.Builder(activity);  
      dialog.setTitle("系统提示");  
      dialog.setMessage("你的设备不支持蓝牙功能，请更换设备。");   
      dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
         
          public void onClick(DialogInterface dialog, int which) {  
          
            
          }  
      });  
     
      dialog.show(); 
      
      return false;
    }
  }
  
  /*
   * 描述：开始扫描
   */
  public void startScan(Handler bHandler)
  {
    // Skipped while discovery is already running, so repeated calls do not restart it. Bonded
    // devices are listed before discovery begins.
    if((bluetooth != null) && (!bluetooth.isDiscovering()))
    {
      findBondedDevice(bHandler);
      bluetooth.startDiscovery();
    }    
  }
  
  /* 
   * 描述：停止扫描  
   */
  public void stopScan(Handler bHandler) 
  {
    if(bluetooth != null && bluetooth.isDiscovering())
      bluetooth.cancelDiscovery();    
  }
  
  /*
   * 描述：查找匹配设备
   */
  private void findBondedDevice(Handler bHandler)
  {
    Set<BluetoothDevice> device = bluetooth.getBondedDevices();
    // The list is cleared and a refresh is sent only when discovery is already running.
    if (bluetooth != null && bluetooth.isDiscovering())   
    {
      deviceList.clear();   
      Message msg = bHandler.obtainMessage();
      msg.what = 2;
      bHandler.sendMessage(msg);
    }
     
    if (device.size() > 0) {
      for (Iterator<BluetoothDevice> it = device.iterator(); it.hasNext();) 
      {  
        BluetoothDevice btd = it.next();  
        BluetoothDeviceModel bDevice = new BluetoothDeviceModel();
        bDevice.setBeMatched(true);
        bDevice.setDevAddr(btd.getAddress());
        bDevice.setDevName(btd.getName());
        
        addToDev(bDevice, bHandler);
      }
    }    
  }
  
  
  /*
   * 描述：添加设备, 刷新状态
   */
  void addToDev(BluetoothDeviceModel bDevice, Handler bHandler)
  {
    boolean isRemove = false;
    // Merge rules: a device with the same address and the same paired state returns with no change
    // and no message. The same address with a different paired state removes the old entry,
    // inserts the new one at index 0 and sends two messages. A new address is appended with one
    // message. The break right after remove ends the for-each before the modified list is iterated
    // again.
    for (BluetoothDeviceModel d : deviceList) 
    {
      if (bDevice.getDevAddr().equals(d.getDevAddr())) 
      {
        if (bDevice.isBeMatched() != d.isBeMatched()) 
        {               
          deviceList.remove(d);                    
          isRemove = true;             
          Message msg = bHandler.obtainMessage();
          msg.what = 2;
          bHandler.sendMessage(msg);
          break; 
        }
        // 已在列表中
        return;
      }
    } 

    if (isRemove) 
    {
      deviceList.add(0, bDevice);  
      
      Message msg = bHandler.obtainMessage();
      msg.what = 2;
      bHandler.sendMessage(msg);

    } 
    else 
    {
      deviceList.add(bDevice);      
      Message msg = bHandler.obtainMessage();
      msg.what = 2;
      bHandler.sendMessage(msg);
    }
  } 
  
  /**
   * Returns null before init, or when the device has no adapter.
   */
  public List<BluetoothDeviceModel> getDevList()
  {
    return deviceList;
  }
}
