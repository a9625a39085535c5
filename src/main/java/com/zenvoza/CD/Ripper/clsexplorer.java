package com.zenvoza.CD.Ripper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import anywheresoftware.b4a.B4AClass;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.collections.List;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder and file browser shown as a modal dialog: _show returns once it is answered, like
 * Msgbox. The list holds ".." (up), the folders of the current folder and, in file mode, the
 * files whose names end with one of the comma-separated extensions. Tapping a folder enters it,
 * tapping a file chooses it; OK returns the current folder, Cancel sets Canceled.
 */
public class clsexplorer extends B4AClass.ImplB4AClass {
public static class _typeselection {
public boolean IsInitialized;
public boolean Canceled;
public String ChosenPath;
public String ChosenFile;
public void Initialize() {
IsInitialized = true;
Canceled = false;
ChosenPath = "";
ChosenFile = "";
}
@Override
public String toString() {
return BA.TypeToString(this, false);
}
}
public Common __c = null;
public ActivityWrapper _activity = null;
public String _currentfolder = "";
public String _extensions = "";
public boolean _showhidden = false;
public boolean _onlyfolders = false;
public String _oktext = "";
public boolean _filemode = false;
public _typeselection _selection = null;
public String  _initialize(BA _ba,ActivityWrapper _act,String _startfolder,String _extensionfilter,boolean _showhiddenfiles,boolean _onlyfolderslist,String _okbuttontext) throws Exception{
ba = _ba;
_activity = _act;
_currentfolder = _startfolder;
_extensions = _extensionfilter.toLowerCase(BA.cul);
_showhidden = _showhiddenfiles;
_onlyfolders = _onlyfolderslist;
_oktext = _okbuttontext;
_filemode = Common.False;
_selection = new _typeselection();
_selection.Initialize();
return "";
}
/**
 * Lists the entries of _currentfolder: ".." first, then the folders, then (file mode only) the
 * matching files, each group sorted. Folders end with "/".
 */
public java.util.List<String>  _listentries() throws Exception{
java.util.ArrayList<String> _folders = new ArrayList<String>();
java.util.ArrayList<String> _files = new ArrayList<String>();
List _sublist = Common.File.ListFiles(_currentfolder);
if (_sublist.IsInitialized()) {
for (int _i = 0; _i < _sublist.getSize(); _i++) {
String _name = BA.ObjectToString(_sublist.Get(_i));
if (_name.startsWith(".") && Common.Not(_showhidden)) {
continue;}
if (Common.File.IsDirectory(_currentfolder,_name)) {
_folders.add(_name+"/");
 }else if(_filemode && Common.Not(_onlyfolders) && _matches(_name)) {
_files.add(_name);
 };
 }
 };
Collections.sort(_folders);
Collections.sort(_files);
_folders.add(0,"..");
_folders.addAll(_files);
return _folders;
}
public boolean  _matches(String _name) throws Exception{
for (String _ext : _extensions.split(",")) {
if (_ext.trim().length() > 0 && _name.toLowerCase(BA.cul).endsWith(_ext.trim())) {
return Common.True;}
 }
return Common.False;
}
/**
 * Shows the browser and blocks until OK, Cancel or a chosen file closes it.
 */
public String  _show(boolean _cancelable) throws Exception{
_selection.Initialize();
_selection.Canceled = Common.True;
final ListView _lv = new ListView(ba.context);
final AlertDialog _dlg = new AlertDialog.Builder(ba.context).setTitle(_currentfolder).setView(_lv)
.setPositiveButton(_oktext, new DialogInterface.OnClickListener() {
public void onClick(DialogInterface _d, int _which) {
_selection.Canceled = Common.False;
_selection.ChosenPath = _currentfolder;
}})
.setNegativeButton("Cancel", null).create();
_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
public void onItemClick(AdapterView<?> _parent, View _view, int _position, long _id) {
try {
String _entry = BA.ObjectToString(_lv.getItemAtPosition(_position));
if (_entry.equals("..")) {
java.io.File _up = new java.io.File(_currentfolder).getParentFile();
if (_up != null) {
_currentfolder = _up.getPath();}
 }else if(_entry.endsWith("/")) {
_currentfolder = Common.File.Combine(_currentfolder,_entry.substring(0,_entry.length()-1));
 }else {
_selection.Canceled = Common.False;
_selection.ChosenPath = _currentfolder;
_selection.ChosenFile = _entry;
_dlg.dismiss();
return;
 };
_refresh(_lv,_dlg);
} catch (Exception e) {
throw new RuntimeException(e);
}
}});
_refresh(_lv,_dlg);
anywheresoftware.b4a.Msgbox.msgbox(_dlg,_cancelable);
return "";
}
public String  _refresh(ListView _lv,AlertDialog _dlg) throws Exception{
_dlg.setTitle(_currentfolder);
_lv.setAdapter(new ArrayAdapter<String>(ba.context,android.R.layout.simple_list_item_1,_listentries()));
return "";
}
}
