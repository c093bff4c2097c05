/*
 * Serves the regression tests at /api/regression-test, declaring no handlers of its own and only
 * handing its three services to the inherited controller. SecurityConfig admits these paths for
 * any signed-in user and exempts them from CSRF checks.
 */
package fi.valnotia.app;

import fi.valnotia.ai.spring.chat.regression.AbstractRegressionTestController;
import fi.valnotia.ai.spring.chat.regression.RegressionTestExportService;
import fi.valnotia.ai.spring.chat.regression.RegressionTestImportService;
import fi.valnotia.ai.spring.chat.regression.RegressionTestService;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Regression tests of the app's chats over HTTP.
 */
@RestController
@RequestMapping("/api/regression-test")
public class RegressionTestController extends AbstractRegressionTestController {

	/**
	 * Spring supplies these three services, since this is the class's only constructor.
	 */
	public RegressionTestController(RegressionTestService regressionTestService,
			RegressionTestImportService importService, RegressionTestExportService exportService) {
		super(regressionTestService, importService, exportService);
	}
}
