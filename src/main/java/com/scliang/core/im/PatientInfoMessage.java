package com.scliang.core.im;

import io.rong.imlib.model.MessageContent;

/**
 * An IM message carrying a patient's information card.
 */
public class PatientInfoMessage extends MessageContent {
}
