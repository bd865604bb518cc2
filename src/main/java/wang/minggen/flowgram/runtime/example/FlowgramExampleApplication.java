/*
 * Spring Boot entry point that starts the example application with the command-line arguments.
 */
package wang.minggen.flowgram.runtime.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class FlowgramExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(FlowgramExampleApplication.class, args);
    }
}
