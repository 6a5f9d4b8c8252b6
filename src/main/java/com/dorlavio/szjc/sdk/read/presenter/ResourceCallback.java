/*
 * Callback that receives a list of ResourceBean, as NoteLoader delivers after filtering.
 */
package com.dorlavio.szjc.sdk.read.presenter;

import com.dorlavio.szjc.sdk.base.contract.ViewContracts;
import com.dorlavio.szjc.sdk.bean.ResourceBean;

import java.util.List;

public interface ResourceCallback extends ViewContracts.ListCallback<List<ResourceBean>> {
}
