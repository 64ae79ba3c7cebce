package com.lanmebex.nexususb.importer;

import com.lorsalor.explorer.UsbExplorerActivity;

/** The launcher activity. */
public class NexusUsbImporterActivity extends UsbExplorerActivity {
}
