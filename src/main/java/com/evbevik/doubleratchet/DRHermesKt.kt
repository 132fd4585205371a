package com.evbevik.doubleratchet
