package com.telmerex.music;

parcelable Status;
