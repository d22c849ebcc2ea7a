#!/usr/bin/env python3
# STAND-IN for a serial (USB-COM) barcode scanner, as 025/026_scanner's SerialBarcodeScannerImpl
# reads it: opens a pseudo-terminal, prints the path of its port side (the cash opens that path as
# the scanner's serial port), then "scans" every line given on stdin: the code followed by CR.
import os
import pty
import sys

master, port = pty.openpty()
print(os.ttyname(port), flush=True)
for line in sys.stdin:
    os.write(master, (line.strip() + "\r").encode("ascii"))
