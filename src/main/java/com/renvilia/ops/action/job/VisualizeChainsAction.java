/*
 * Runs the chain visualizer during execute and keeps the text tree it builds, then hands that text
 * to the view under "result". The submitted bean is ignored, and no validation is requested.
 */
package com.renvilia.ops.action.job;

import com.renvilia.ops.job.chain.ChainVisualizer;
import com.renvilia.suite.action.Action;

import java.util.Map;

@Action.ActionValidation(requiresValidation = false)
public class VisualizeChainsAction extends Action<DashboardChainBean> {

	private String mResult;

	@Override
	protected void execute(DashboardChainBean t) throws Exception {
		mResult = new ChainVisualizer().buildChainTree();
	}

	@Override
	protected void addCustomResults(Map<String, Object> map) {
		super.addCustomResults(map);
		map.put("result", getResult());
	}

	public String getResult() {
		return mResult;
	}
}
